package se.su.dsv.fk.projcontrol;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** eps1024's reply parser, fed as the serial event handler feeds it: chunk by chunk. */
public class Eps1024ParserTest {
	private eps1024 p;

	@Before
	public void open() throws Exception {
		// no port of that name: nothing is opened, only the parser is used
		p = new eps1024("NO-SUCH-PORT");
	}

	private void feed(String s) {
		p.parse(s.length(), s.getBytes());
	}

	@Test
	public void splitRepliesAreAssembledAcrossReads() {
		feed("!PS");
		feed("T1");
		assertNull(p.getStatus());
		assertEquals(eps1024.EPS_NONE, p.getLastResponse());
		feed("01\r!P@");
		assertEquals("101", p.getStatus());
		assertEquals(eps1024.EPS_STATUS, p.getLastResponse());
		feed("S\r!PFV20");
		assertEquals(eps1024.EPS_COMMAND_ACCEPTED, p.getLastResponse());
		feed("0\r");
		assertEquals("2", p.getSource());
		assertEquals("00", p.getFrequencyCode());
		assertEquals(eps1024.EPS_FREQUENCY, p.getLastResponse());
	}

	@Test
	public void malformedRepliesAreDropped() {
		// a '!' inside a broken reply does not start a new one
		feed("!P!PST100\r");
		assertNull(p.getStatus());
		// the character after a complete reply is swallowed, even a '!'
		feed("!P@S!PNG\r");
		assertEquals(eps1024.EPS_COMMAND_ACCEPTED, p.getLastResponse());
		assertFalse(p.getResponseDetected(eps1024.EPS_COMMAND_REJECTED));
		feed("!PNX\r!PNG\r");
		assertEquals(eps1024.EPS_COMMAND_REJECTED, p.getLastResponse());
		// lamp timer digits are 0-9, A, B only; "ERR" is the overflow
		feed("!PLM1C0\r");
		assertNull(p.getLampTimer());
		feed("!PLMERR\r");
		assertEquals("ERR", p.getLampTimer());
		assertEquals(-1, p.getLampTimerHours());
		feed("!PLM1A0\r");
		assertEquals(416, p.getLampTimerHours());
	}

	@Test
	public void errorCheckFlagsAreTheBitsOfOneCharacter() {
		feed("!P@TA\r");
		assertEquals(eps1024.EPS_ERROR_CHECK, p.getLastResponse());
		boolean[] e = p.getErrorCheckCodes();
		assertTrue(e[0]);
		assertTrue(p.getLensRetractSensor());
		assertFalse(e[1] || e[2] || e[3] || e[4] || e[5] || e[7]);
	}
}
