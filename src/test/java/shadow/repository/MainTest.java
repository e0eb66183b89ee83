/*
 * Runs shadow.repository.Main as a separate process in a temporary directory holding copies of the
 * shipped shadow/ files. It then checks, through Jini lookup and the tuple spaces, that Main
 * created the alpha project repository, Alex's person repository and the Room location repository
 * with their descriptors, and a gateway that answers for Alex.
 */
package shadow.repository;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.TupleSpace;

import java.io.File;
import java.nio.file.Files;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Location;

import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;
import se.su.dsv.fk.shadowproxy.ShadowProxyGatewayInterface;
import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;
import shadow.messages.ProjectContextMessage;

public class MainTest {

	/** The shadow server from the shipped shadow/ files (run in a copy, as its checkpoints and logs go there). */
	@Test
	public void serverCreatesTheRepositoriesWithTheirDescriptorsAndProxies() throws Exception {
		// A lookup service must be running for the gateway to register and be found.
		JiniTestSupport.startLookup();
		File dir = Files.createTempDirectory("shadow").toFile();
		new File(dir, "shadow").mkdir();
		for (String f : new String[] {"ServerProperties.txt", "alpha.txt"})
			Files.copy(new File("shadow", f).toPath(), new File(dir, "shadow/" + f).toPath());
		File out = new File(dir, "Main.out");
		// The path to bin/run is made absolute because the child's working directory is the
		// temporary directory.
		Process server = new ProcessBuilder(new File("bin/run").getAbsolutePath(), "shadow.repository.Main")
			.directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		try {
			ShadowProxyGatewayInterface gw = (ShadowProxyGatewayInterface) JiniTestSupport.lookup(
				ShadowProxyGatewayInterface.class, new Entry[] {new Location(null, null, "Alex")}, 30000);
			// If no gateway is found, the server's captured output becomes the failure message.
			assertNotNull(new String(Files.readAllBytes(out.toPath())), gw);
			final TupleSpace alpha = new TupleSpace("alpha", HOST);
			// Alex's descriptor reaches alpha after startup, so the test polls for exactly one
			// copy for up to 10 s.
			assertTrue(await(10000, new Condition() {
				public boolean holds() throws Exception {
					return count(alpha, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "Alex") == 1;
				}
			}));
			assertEquals(1, count(alpha, new ProjectContextMessage(), ProjectContextMessage.PROJECT_REP_NAME, "alpha"));
			TupleSpace alex = new TupleSpace("Alex", HOST);
			assertTrue(count(alex, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "Alex") > 0);
			assertEquals(1, count(alex, new ProjectContextMessage(), ProjectContextMessage.PROJECT_REP_NAME, "alpha"));
			TupleSpace room = new TupleSpace("Room", HOST);
			assertTrue(count(room, new LocationSensorMessage(), LocationSensorMessage.LOCAL_REP_NAME, "Room") > 0);

			assertEquals("Alex", gw.getUser());
			assertEquals("alpha", gw.getProjects()[0]);
			assertEquals("Alex", gw.getProjectMembers("alpha")[0]);
		} finally {
			server.destroy();
			server.waitFor();
			// Paths are deleted deepest first, so each directory is already empty when its turn
			// comes.
			Files.walk(dir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
