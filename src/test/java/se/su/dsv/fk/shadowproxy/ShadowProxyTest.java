package se.su.dsv.fk.shadowproxy;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.TupleSpace;

import java.util.Arrays;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Location;

import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;
import se.su.dsv.fk.putfile.PutFileInterface;
import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;
import shadow.repository.ProjectAssociator;

public class ShadowProxyTest {

	@Test
	public void answersJiniClientsAndFollowsTheUsersFileStarters() throws Exception {
		JiniTestSupport.startLookup();
		TupleSpace anna = person("spAnna");
		project("spProj");
		TupleSpace room = location("spRoom");
		new ProjectAssociator("spProj", HOST).associatePerson("spAnna", HOST);
		copy(room, new LocationSensorMessage(), anna, 1.0);
		Process proxy = JiniTestSupport.startProgram("ShadowProxyTest-sp", null,
			new String[] {"se.su.dsv.fk.shadowproxy.ShadowProxy", "-url", "http://" + HOST, "-user", "spAnna"});
		Process starter = null;
		try {
			final ShadowProxyGatewayInterface gw = (ShadowProxyGatewayInterface) JiniTestSupport.lookup(
				ShadowProxyGatewayInterface.class, new Entry[] {new Location(null, null, "spAnna")}, 30000);
			assertNotNull(gw);
			assertEquals("spAnna", gw.getUser());
			assertEquals(Arrays.asList("spProj"), Arrays.asList(gw.getProjects()));
			assertEquals(Arrays.asList("spRoom"), Arrays.asList(gw.getLocation("spProj", "spAnna")));
			gw.enterLocation("spRoom");
			assertEquals(1, count(room, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "spAnna"));
			assertEquals(0, gw.getServiceView().length);

			starter = JiniTestSupport.startProgram("ShadowProxyTest-fs", null,
				new String[] {"se.su.dsv.fk.filestarter.FileStarter", "-user", "spAnna"});
			assertTrue(await(30000, new Condition() {
				public boolean holds() throws Exception { return gw.getServiceView().length == 1; }
			}));
			PutFileInterface fs = (PutFileInterface) JiniTestSupport.lookup(
				PutFileInterface.class, new Entry[] {new Location(null, null, "spAnna")}, 10000);
			fs.clickedOnce("SHUTDOWN");
			assertTrue(await(30000, new Condition() {
				public boolean holds() throws Exception { return gw.getServiceView().length == 0; }
			}));
		} finally {
			proxy.destroy();
			if (starter != null)
				starter.destroy();
		}
	}
}
