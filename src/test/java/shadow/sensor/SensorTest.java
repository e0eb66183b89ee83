/*
 * Tests the sensor classes that copy descriptors between a person's repository and a location's
 * repository, with Alex and Room as the configured ends. SensorMessanger writes one copy each way,
 * and a repeated sensing replaces the older copy. SensorBeacon keeps refreshing the copies with a
 * confidence that falls at each refresh, and removes them when called with 0.
 */
package shadow.sensor;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import org.junit.Test;

import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;

/** The configured person and location (shadow/properties.txt) are Alex and Room. */
public class SensorTest {

	/**
	 * Counts copies of a person's descriptor in a repository, matched by name.
	 */
	static int persons(TupleSpace ts, String name) throws Exception {
		return count(ts, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, name);
	}

	static int locations(TupleSpace ts, String name) throws Exception {
		return count(ts, new LocationSensorMessage(), LocationSensorMessage.LOCAL_REP_NAME, name);
	}

	@Test
	public void messangerCopiesDescriptorsBothWaysReplacingOlderCopies() throws Exception {
		TupleSpace alex = person("Alex");
		TupleSpace room = location("Room");
		TupleSpace bo = person("senBo");
		TupleSpace lab = location("senLab");
		SensorMessanger sm = new SensorMessanger();

		// The first sensing uses no confidence and the second gives 0.5. Only one copy remains in
		// each repository, and it carries 0.5, so the second copy replaced the first.
		sm.personSensor(HOST, "senBo");
		sm.personSensor(HOST, "senBo", 0.5);
		assertEquals(1, persons(room, "senBo"));
		assertEquals(1, locations(bo, "Room"));
		assertEquals(new Double(0.5), bo.read(new LocationSensorMessage().getTemplateTuple()).getField(LocationSensorMessage.CONFIDENCE).getValue());

		// Location sensing copies in the other direction: senLab into Alex's repository and Alex
		// into senLab, again without duplicates.
		sm.locationSensor(HOST, "senLab");
		sm.locationSensor(HOST, "senLab");
		assertEquals(1, locations(alex, "senLab"));
		assertEquals(1, persons(lab, "Alex"));
	}

	/**
	 * Polls for up to 3 s for a descriptor of the named person and returns its confidence. The
	 * one-element array lets the anonymous Condition hand out the match, and the last match in the
	 * scan wins.
	 */
	static double confidence(final TupleSpace ts, final String name) throws Exception {
		final Tuple[] t = new Tuple[1];
		await(3000, new Condition() {
			public boolean holds() throws Exception {
				Tuple all = ts.scan(new PersonSensorMessage().getTemplateTuple());
				for (int i = 0; i < all.numberOfFields(); i++) {
					Tuple p = (Tuple) all.getField(i).getValue();
					if (name.equals(p.getField(PersonSensorMessage.PERSONAL_REP_NAME).getValue()))
						t[0] = p;
				}
				return t[0] != null;
			}
		});
		return ((Double) t[0].getField(PersonSensorMessage.CONFIDENCE).getValue()).doubleValue();
	}

	@Test
	public void beaconRefreshesWithFallingConfidenceAndRemovesWhenStopped() throws Exception {
		final TupleSpace room = location("Room");
		final TupleSpace cy = person("senCy");
		SensorBeacon beacon = new SensorBeacon();
		// Right after the start, the first copy has confidence 1.0.
		beacon.personBeacon(HOST, "senCy", 1, 2, 1.0);
		assertEquals(1.0, confidence(room, "senCy"), 0);
		assertTrue(await(3000, new Condition() {
			public boolean holds() throws Exception { return confidence(room, "senCy") < 1.0; }
		}));
		final double c = confidence(room, "senCy");
		// One refresh with step 2 lowers it to 1.0 - 2/60, about 0.9667.
		assertEquals(1.0 - 2 / 60.0, c, 1e-9);
		// A further drop shows that refreshing continues, while the counts below show that each
		// refresh replaces the copy rather than adding one.
		assertTrue(await(3000, new Condition() {
			public boolean holds() throws Exception { return confidence(room, "senCy") < c; }
		}));
		assertEquals(1, persons(room, "senCy"));
		assertEquals(1, locations(cy, "Room"));

		// Calling with 0 removes both copies at once.
		beacon.personBeacon(HOST, "senCy", 0, 2, 1.0);
		assertEquals(0, persons(room, "senCy"));
		assertEquals(0, locations(cy, "Room"));
	}

	/** A location beacon and two person beacons of one SensorBeacon each keep their own descriptor fresh. */
	@Test
	public void beaconsOfOneSensorBeaconRunSideBySide() throws Exception {
		final TupleSpace hall = location("senHall");
		final TupleSpace room = location("Room");
		person("Alex");
		person("senDa");
		person("senEd");
		SensorBeacon beacon = new SensorBeacon();
		// Each start returns true, and one SensorBeacon runs all three at the same time.
		assertTrue(beacon.locationBeacon(HOST, "senHall", 1, 1, 1.0));
		assertTrue(beacon.personBeacon(HOST, "senDa", 1, 1, 1.0));
		assertTrue(beacon.personBeacon(HOST, "senEd", 1, 1, 1.0));
		for (final String name : new String[] {"senDa", "senEd"})
			assertTrue(name, await(4000, new Condition() {
				public boolean holds() throws Exception { return confidence(room, name) < 1.0 - 1 / 60.0; }
			}));
		// The location beacon puts the configured person Alex into senHall, and Alex's confidence
		// falls in the same way.
		assertTrue(confidence(hall, "Alex") < 1.0 - 1 / 60.0);
		assertEquals(1, persons(room, "senDa"));
		assertEquals(1, persons(room, "senEd"));

		beacon.personBeacon(HOST, "senDa", 0, 1, 1.0);
		beacon.personBeacon(HOST, "senEd", 0, 1, 1.0);
		beacon.locationBeacon(HOST, "senHall", 0, 1, 1.0);
		assertEquals(0, persons(room, "senDa") + persons(room, "senEd") + persons(hall, "Alex"));
	}

	/** A beacon restarted at once is stopped, not left running for its whole duration. */
	@Test
	public void beaconRestartedAtOnceStops() throws Exception {
		TupleSpace room = location("Room");
		person("senFy");
		SensorBeacon beacon = new SensorBeacon();
		// Stopping immediately after starting must return within 10 s and leave no copy.
		long start = System.currentTimeMillis();
		beacon.personBeacon(HOST, "senFy", 1, 1, 1.0);
		beacon.personBeacon(HOST, "senFy", 0, 1, 1.0);
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertEquals(0, persons(room, "senFy"));
	}
}
