/*
 * Checks that TimedBlackList entries expire after the 50 ms set here.
 */
package se.su.dsv.fk.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimedBlackListTest {

	@Test
	public void entriesExpireAndArePurged() throws Exception {
		TimedBlackList list = new TimedBlackList();
		list.setExpiration(50);
		assertNull(list.put("a", "1"));
		assertEquals("1", list.put("a", "2"));
		list.put("b", "3");
		list.put("c", null);
		assertEquals("2", list.get("a"));
		assertTrue(list.containsKey("c"));
		Thread.sleep(80);
		assertNull(list.get("a"));
		assertFalse(list.containsKey("c"));
		// After 80 ms, a and c, which were read after expiring, no longer count, but b was not
		// touched and still counts until purge.
		assertEquals(1, list.size());
		list.purge();
		assertTrue(list.isEmpty());
	}
}
