package shadow.messages;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.TupleSpace;

import org.junit.Test;

public class MessengerTest {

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
		copy(room, new LocationSensorMessage(), anna, 1.0);
		copy(bo, new PersonSensorMessage(), room, 1.0);

		final Messenger m = new Messenger("msgAnna", HOST);
		assertTrue(await(5000, new Condition() {
			public boolean holds() { return m.localPersonReps.size() > 0; }
		}));
		assertEquals("msgRoom", ((TupleSpace) m.locationReps.get(0)).getName());
		assertEquals("msgBo", ((TupleSpace) m.localPersonReps.get(0)).getName());

		assertFalse(m.send(note()));
		assertNull(room.read(note().getTemplateTuple()));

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
}
