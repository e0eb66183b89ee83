/*
 * Exercises ShadowAPI against tuple-space repositories seeded by ShadowFixture. The first two
 * tests use the in-JVM server: they create person, project and location repositories, associate
 * people with the project and copy descriptors between repositories as sensors would, then check
 * the API's lookups, location changes and service bookkeeping. The other two tests start separate
 * processes and judge them only by their output and exit status. Reconnect stops and restarts a
 * real TSServer underneath one ShadowAPI, and the last test runs the demo Main with a hosts file.
 */
package se.su.dsv.martinj.shadowapi;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.ServerTestSupport;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import se.su.dsv.martinj.shadowapi.messages.LocationContextReference;
import se.su.dsv.martinj.shadowapi.messages.PersonContextReference;
import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;
import shadow.repository.ProjectAssociator;

public class ShadowAPITest {

	/**
	 * Turns an array into a HashSet so that results whose order the API does not fix can be
	 * compared with the expected members; duplicates collapse, so a repeated entry would not be
	 * noticed.
	 */
	static HashSet set(Object[] a) {
		return new HashSet(Arrays.asList(a));
	}

	/** Bo sits in a room; Anna finds him through her project, then enters and leaves the room. */
	@Test
	public void followsTheChainOfRepositoriesAndEntersAndLeavesLocations() throws Exception {
		TupleSpace anna = person("apiAnna");
		TupleSpace bo = person("apiBo");
		project("apiProj");
		TupleSpace room = location("apiRoom");
		ProjectAssociator pa = new ProjectAssociator("apiProj", HOST);
		pa.associatePerson("apiAnna", HOST);
		pa.associatePerson("apiBo", HOST);
		// Places Bo in the room from both sides: the room's location descriptor goes into Bo's
		// repository and Bo's person descriptor goes into the room, each with confidence 0.8.
		copy(room, new LocationSensorMessage(), bo, 0.8);
		copy(bo, new PersonSensorMessage(), room, 0.8);
		// Bo and the room each register a service under their own name, so Anna can later find
		// them through Bo and through the room.
		new ShadowAPI("apiBo", HOST).addService("boService", null, 0);
		new ShadowAPI("apiRoom", HOST).addService("roomService", null, 0);

		ShadowAPI api = new ShadowAPI("apiAnna", HOST);
		api.addService("annaService", null, 0);
		assertEquals(Arrays.asList("apiProj"), Arrays.asList(api.getProjects()));
		assertEquals(set(new Object[] {"apiAnna", "apiBo"}), set(api.getProjectMembers("apiProj")));
		assertEquals(Arrays.asList("apiRoom"), Arrays.asList(api.getLocation("apiProj", "apiBo")));
		assertEquals(Arrays.asList("apiBo"), Arrays.asList(api.getLocalPeople("apiProj", "apiBo", "apiRoom")));
		assertEquals(Arrays.asList("boService"), Arrays.asList(api.getUserServiceIDs("apiProj", "apiBo")));
		assertEquals(Arrays.asList("roomService"), Arrays.asList(api.getLocalServiceIDs("apiProj", "apiBo", "apiRoom")));
		assertEquals(Arrays.asList("annaService"), Arrays.asList(api.getServiceIDs()));

		api.enterLocation("apiRoom");
		api.enterLocation("apiRoom");
		assertEquals(Arrays.asList("apiRoom"), Arrays.asList(api.getLocation("apiProj", "apiAnna")));
		assertEquals(1, count(room, new PersonContextReference(), PersonContextReference.PERSONAL_REP_NAME, "apiAnna"));
		// Once Anna is in the room, getServiceIDs also returns the room's service and the service
		// of Bo, who is there.
		assertEquals(set(new Object[] {"annaService", "roomService", "boService"}), set(api.getServiceIDs()));

		// Leaving clears Anna's location and her reference in the room, but Bo's reference to the
		// room is untouched.
		api.leaveLocation("apiRoom");
		assertEquals(0, api.getLocation("apiProj", "apiAnna").length);
		assertEquals(0, count(room, new PersonContextReference(), PersonContextReference.PERSONAL_REP_NAME, "apiAnna"));
		assertEquals(1, count(bo, new LocationContextReference(), LocationContextReference.LOCAL_REP_NAME, "apiRoom"));
	}

	@Test
	public void servicesExpireUpdateAndDelete() throws Exception {
		person("apiCy");
		ShadowAPI api = new ShadowAPI("apiCy", HOST);
		// A time to live of 300 lapses within the 600 ms sleep below, while entries added with 0
		// are still present after it.
		api.addService("short", null, 300);
		api.addService("kept", null, 0);
		api.addService("gone", null, 0);
		// The update gives "kept" a new description and a 60000 time to live, so it outlasts the
		// sleep.
		api.updateService("kept", "<x/>", 60000);
		api.deleteService("gone");
		assertEquals(set(new Object[] {"short", "kept"}), set(api.getServiceIDs()));
		Thread.sleep(600);
		assertEquals(Arrays.asList("kept"), Arrays.asList(api.getServiceIDs()));
		// An ID that was deleted can be added again.
		api.addService("gone", null, 0);
		assertEquals(set(new Object[] {"kept", "gone"}), set(api.getServiceIDs()));
	}

	/**
	 * The server goes down and comes back for real: Reconnect runs in a JVM and a network
	 * namespace of its own (so port 8200 is free there) and stops and restarts a TSServer process.
	 */
	@Test
	public void reconnectsToAServerThatCameBack() throws Exception {
		// unshare -n gives the child a network namespace of its own. The sh -c script brings up
		// loopback there and then execs "$0" "$@", where $0 is the java binary and $@ is
		// everything appended below.
		List cmd = new ArrayList(Arrays.asList("unshare", "-n", "sh", "-c", "ip link set lo up && exec \"$0\" \"$@\"",
			System.getProperty("java.home") + "/bin/java"));
		// The child gets the same JVM flags and class path as this test JVM.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Reconnect.class.getName()));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe; the output
		// then becomes the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	public static class Reconnect {
		/**
		 * Starts TSServer on dir and registers a shutdown hook that kills it. The loop then seeds
		 * apiDan, apiTeam and their association until the server answers, retrying at once and
		 * rethrowing on the 21st failure (i == 20).
		 */
		static Process server(File dir) throws Exception {
			Process p = new ProcessBuilder("bin/run", "com.ibm.tspaces.server.TSServer", "-d", dir.getPath()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; ; i++)
				try {
					person("apiDan");
					project("apiTeam");
					new ProjectAssociator("apiTeam", HOST).associatePerson("apiDan", HOST);
					return p;
				} catch (Exception e) {
					if (i == 20)
						throw e;
				}
		}

		public static void main(String[] args) throws Exception {
			// Stops the fixture from starting an in-JVM server, so every repository is on the
			// TSServer child process.
			inProcessServer = false;
			File dir = Files.createTempDirectory("reconnect").toFile();
			Process p = server(dir);
			ShadowAPI api = new ShadowAPI("apiDan", HOST);
			api.addService("danService", null, 300);
			List before = Arrays.asList(api.getProjects());
			p.destroy();
			p.waitFor();
			// Made while the server is down; the exit check expects null here.
			String[] down = api.getProjects();
			// One made while the server is down finds no server, and adds no service.
			ShadowAPI unreached = new ShadowAPI("apiDan", HOST);
			unreached.addService("lostService", null, 0);
			String[] early = unreached.getProjects();
			p = server(dir);
			// Made after the restart for a project that does not exist; the exit check expects
			// null here too.
			String[] unknown = api.getProjectMembers("apiNone");
			List after = Arrays.asList(api.getProjects());
			// The service's tuple expired and went with the restart; updating it writes it again.
			api.updateService("danService", null, 0);
			List services = Arrays.asList(api.getServiceIDs());
			p.destroy();
			// Exit code 0 only if every observation holds: apiTeam before and after the restart,
			// null while the server is down, null for the unreached instance and the unknown
			// project, and only danService afterwards.
			System.exit(before.equals(Arrays.asList("apiTeam")) && down == null && after.equals(before)
				&& early == null && unknown == null && services.equals(Arrays.asList("danService")) ? 0 : 1);
		}
	}

	/** The demo program, in a JVM of its own, with shadow-host.example pointed here by a hosts file. */
	@Test
	public void mainRunsAgainstThisMachine() throws Exception {
		// Gives the child Main a server on this machine to reach.
		ServerTestSupport.start();
		ProcessBuilder pb = new ProcessBuilder("bin/run", "se.su.dsv.martinj.shadowapi.Main");
		// The hosts file makes shadow-host.example resolve to this machine inside the child JVM.
		pb.environment().put("JAVA_OPTS", "-Djdk.net.hosts.file=stubs/hosts/hosts");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		List lines = Arrays.asList(out.split("\n"));
		// Whole lines are compared, so "Service123" must appear as a line of its own and does not
		// also count as "Service1" or "Service23".
		assertTrue(out, lines.contains("shadow-host.example"));
		assertTrue(out, lines.contains("Service123") && lines.contains("Service3"));
		assertFalse(out, lines.contains("Service23") || lines.contains("Service1"));
	}
}
