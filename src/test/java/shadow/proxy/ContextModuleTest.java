/*
 * Checks that ContextModule reduces a person's location descriptors to the one with the highest
 * confidence. It must also remove the person's descriptor from the dropped location and print only
 * the kept location.
 */
package shadow.proxy;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.TupleSpace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;

public class ContextModuleTest {

	@Test
	public void keepsOnlyTheBestLocationAndPrintsIt() throws Exception {
		final TupleSpace anna = person("cmAnna");
		TupleSpace near = location("cmNear");
		TupleSpace far = location("cmFar");
		// far is copied at confidence 0.4 and near at 0.9, and Anna's descriptor sits in both, so
		// the module must drop far on both sides.
		copy(far, new LocationSensorMessage(), anna, 0.4);
		copy(near, new LocationSensorMessage(), anna, 0.9);
		copy(anna, new PersonSensorMessage(), near, 1.0);
		copy(anna, new PersonSensorMessage(), far, 1.0);

		final ContextModule cm = new ContextModule("cmAnna", HOST);
		// Pruning happens asynchronously, so the test waits until far's descriptor has gone from
		// Anna's repository.
		assertTrue(await(5000, new Condition() {
			public boolean holds() throws Exception {
				return count(anna, new LocationSensorMessage(), LocationSensorMessage.LOCAL_REP_NAME, "cmFar") == 0;
			}
		}));
		assertEquals(0, count(far, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "cmAnna"));
		assertEquals(1, count(anna, new LocationSensorMessage(), LocationSensorMessage.LOCAL_REP_NAME, "cmNear"));
		assertEquals(1, count(near, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "cmAnna"));

		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Standard output is captured for printLocations, which runs on a daemon thread so the
		// test never waits for it to return and it cannot keep the JVM alive.
		System.setOut(new PrintStream(out, true));
		Thread printer = new Thread() {
			public void run() {
				cm.printLocations();
			}
		};
		printer.setDaemon(true);
		printer.start();
		try {
			await(3000, new Condition() {
				public boolean holds() { return out.toString().contains("-----"); }
			});
		} finally {
			// Standard output is restored in finally even if the wait throws.
			System.setOut(old);
		}
		String printed = out.toString();
		// The kept location's name and its 0.9 confidence must each end a line.
		assertTrue(printed, printed.contains("cmNear\n") && printed.contains("0.9\n"));
		assertFalse(printed, printed.contains("cmFar"));
	}
}
