/*
 * Tests Messenger on fixture repositories. Its worker discovers, asynchronously, the location
 * repositories listed in the person's own repository and the people in those locations. Its send
 * methods return true only if some repository took the copy, and they remove copies that nobody
 * took. The static Messenger.updateTime is changed by two tests and set back to 5000 in finally,
 * so later tests see the usual value.
 */
package shadow.messages;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.TSCmdSocketImpl;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;

import org.junit.Test;

public class MessengerTest {

	/**
	 * Each note() has the same fixed message type, so a template from one note() matches the notes
	 * written by the others.
	 */
	static Message note() {
		Message m = new Message();
		m.setFieldValue(Message.MESSAGETYPE, 4711);
		return m;
	}

	@Test
	public void workerFindsLocalRepositoriesAndSendTellsWhetherOneConsumed() throws Exception {
		TupleSpace anna = person("msgAnna");
		final TupleSpace bo = person("msgBo");
		TupleSpace room = location("msgRoom");
		// Anna's repository now names the room, and the room holds Bo, so the worker should find
		// the room and Bo.
		copy(room, new LocationSensorMessage(), anna, 1.0);
		copy(bo, new PersonSensorMessage(), room, 1.0);

		final Messenger m = new Messenger("msgAnna", HOST);
		// Discovery runs on the worker thread, so the test polls for up to 5 s.
		assertTrue(await(5000, new Condition() {
			public boolean holds() { return m.localPersonReps.size() > 0; }
		}));
		assertEquals("msgRoom", ((TupleSpace) m.locationReps.get(0)).getName());
		assertEquals("msgBo", ((TupleSpace) m.localPersonReps.get(0)).getName());

		// With nobody taking, send returns false and leaves no copy behind in the room.
		assertFalse(m.send(note()));
		assertNull(room.read(note().getTemplateTuple()));

		// Bo's consumer blocks on waitToTake; the 200 ms sleep lets it start waiting before send
		// writes.
		Thread consumer = new Thread() {
			public void run() {
				try {
					bo.waitToTake(note().getTemplateTuple());
				} catch (Exception e) {
				}
			}
		};
		consumer.start();
		Thread.sleep(200);
		assertTrue(m.send(note()));
		assertNull(anna.read(note().getTemplateTuple()));
	}

	static void destroy(String space) throws Exception {
		// Destroys a space through the server's TSDestroy command on the default port, so later
		// writes to that space fail.
		TSCmdSocketImpl.getRef(HOST, TupleSpace._DEFAULT_PORT).command("TSDestroy", new Tuple(space), "Galaxy", null);
	}

	/** A copy that was never written, or a wait cut short, is no sign that a repository read the message. */
	@Test
	public void failedWritesAndInterruptedWaitsAreNotDeliveries() throws Exception {
		TupleSpace cy = person("msgCy");
		copy(location("msgGone"), new LocationSensorMessage(), cy, 1.0);
		// Set high here; the last test needs a low value so the worker rescans during a send.
		Messenger.updateTime = 60000;
		try {
			final Messenger m = new Messenger("msgCy", HOST);
			assertTrue(await(5000, new Condition() {
				public boolean holds() { return m.locationReps.size() > 0; }
			}));
			// Another thread interrupts this one after 500 ms, cutting short the wait inside
			// sendToPersonal, which must then return false and leave no copy.
			final Thread sender = Thread.currentThread();
			new Thread() {
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					sender.interrupt();
				}
			}.start();
			assertFalse(m.sendToPersonal(note()));
			assertNull(cy.read(note().getTemplateTuple()));

			// With the location space destroyed, sendToLocal and send return false; with Cy's own
			// space destroyed, sendToPersonal does too.
			destroy("msgGone");
			assertFalse(m.sendToLocal(note()));
			assertFalse(m.send(note()));
			destroy("msgCy");
			assertFalse(m.sendToPersonal(note()));
		} finally {
			Messenger.updateTime = 5000;
		}
	}

	/** The worker finds a second local repository while sendToLocal waits. */
	@Test
	public void sendToLocalTakesBackFromTheRepositoriesItWroteTo() throws Exception {
		TupleSpace dan = person("msgDan");
		TupleSpace hall = location("msgHall");
		copy(hall, new LocationSensorMessage(), dan, 1.0);
		// At 100 ms, the worker can rescan while sendToLocal is still waiting.
		Messenger.updateTime = 100;
		try {
			final Messenger m = new Messenger("msgDan", HOST);
			assertTrue(await(5000, new Condition() {
				public boolean holds() { return m.locationReps.size() > 0; }
			}));
			// msgYard is named only after the first scan, so the worker finds it during the send.
			copy(location("msgYard"), new LocationSensorMessage(), dan, 1.0);
			// Nobody takes the note, so the result is false, both repositories are known, and hall
			// keeps no copy.
			assertFalse(m.sendToLocal(note()));
			assertEquals(2, m.locationReps.size());
			assertNull(hall.read(note().getTemplateTuple()));
		} finally {
			Messenger.updateTime = 5000;
		}
	}
}
