package shadow;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.ServerTestSupport;

import shadow.messages.LocationSensorMessage;
import shadow.messages.Message;
import shadow.messages.PersonSensorMessage;
import shadow.messages.ProjectContextMessage;

/**
 * Test fixture: repositories on the test JVM's tuple-space server, each holding its descriptor as
 * shadow.repository.Main writes it (once, however often it is asked for).
 */
public class ShadowFixture {

	public static final String HOST = "127.0.0.1";
	/** Whether the repositories are on a TSServer in this JVM (ServerTestSupport) or on one already running. */
	public static boolean inProcessServer = true;

	public static TupleSpace person(String name) throws Exception {
		PersonSensorMessage m = new PersonSensorMessage();
		m.setFieldValue(PersonSensorMessage.PERSONAL_REP_NAME, name);
		m.setFieldValue(PersonSensorMessage.PERSONAL_URL, HOST);
		return repository(name, m, new PersonSensorMessage());
	}

	public static TupleSpace location(String name) throws Exception {
		LocationSensorMessage m = new LocationSensorMessage();
		m.setFieldValue(LocationSensorMessage.LOCAL_REP_NAME, name);
		m.setFieldValue(LocationSensorMessage.LOCATION_ID, name);
		m.setFieldValue(LocationSensorMessage.LOCAL_URL, HOST);
		return repository(name, m, new LocationSensorMessage());
	}

	public static TupleSpace project(String name) throws Exception {
		ProjectContextMessage m = new ProjectContextMessage();
		m.setFieldValue(ProjectContextMessage.PROJECT_REP_NAME, name);
		m.setFieldValue(ProjectContextMessage.PROJECT_URL, HOST);
		return repository(name, m, new ProjectContextMessage());
	}

	private static TupleSpace repository(String name, Message m, Message template) throws Exception {
		if (inProcessServer)
			ServerTestSupport.start();
		m.setFieldValue(PersonSensorMessage.CONFIDENCE, 1.0);
		TupleSpace ts = new TupleSpace(name, HOST);
		if (ts.read(template.getTemplateTuple()) == null)
			ts.write(m.getActualTuple());
		return ts;
	}

	/** Copies the descriptor of repository from into repository to with a confidence, as the sensors do. */
	public static void copy(TupleSpace from, Message template, TupleSpace to, double confidence) throws Exception {
		Tuple t = from.read(template.getTemplateTuple());
		t.setValue(PersonSensorMessage.CONFIDENCE, new Double(confidence));
		to.write(t);
	}

	/** The tuples of a kind in a repository whose field holds the value. */
	public static int count(TupleSpace ts, Message template, String field, String value) throws Exception {
		Tuple all = ts.scan(template.getTemplateTuple());
		int n = 0;
		for (int i = 0; i < all.numberOfFields(); i++)
			if (value.equals(((Tuple) all.getField(i).getValue()).getField(field).getValue()))
				n++;
		return n;
	}

	/** Waits up to ms for the condition. */
	public static boolean await(long ms, Condition c) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
