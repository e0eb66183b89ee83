/*
 * Runs a lookup service, a simulated ProjControl and a FilePresenter in room hall as separate
 * programs, then drives the FilePresenter's putFile through the lookup service in three phases
 * that must run in this order: no FileStarter, then only a killed FileStarter that is still
 * registered, then a live one. The projector is fetched too, to check that it is powered on and
 * that video mute is cleared once a file is presented. FileStarters run with the opener stub first
 * on PATH and an OPENER_LOG file, so that log shows which saved file was opened. The static pc and
 * the two Location constants are shared with stop(), which takes down what the test started.
 */
package se.su.dsv.fk.filepresenter;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.ConstrainableLookupLocator;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import org.junit.AfterClass;
import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;
import se.su.dsv.fk.projcontrol.ProjControllableRemote;
import se.su.dsv.fk.putfile.PutFileInterface;

public class FilePresenterTest {
	/**
	 * The third field of each Location holds the user; GONE also names room gone, where the
	 * FileStarter that gets killed registers, and LIVE names room anywhere, which the test expects
	 * of a FileStarter started without -room.
	 */
	static final Location GONE = new Location(null, "gone", "alice"), LIVE = new Location(null, "anywhere", "alice");
	static Process pc;

	/**
	 * Polls a program's output file 300 times, 100 ms apart, so for about 30 seconds; the file may
	 * not exist yet when polling starts.
	 */
	static void waitFor(File out, String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (out.exists() && new String(Files.readAllBytes(out.toPath())).contains(text))
				return;
			Thread.sleep(100);
		}
		fail(out + " never said " + text);
	}

	/**
	 * FilePresenter -room hall turns the projector on and, once a FileStarter runs on this host,
	 * hands it the file: saved with the same bytes and given to the opener. A killed FileStarter
	 * still registered (in room gone) is tried once, then skipped.
	 */
	@Test
	public void presentFileInRoom() throws Exception {
		File tmp = Files.createTempDirectory("fp").toFile();
		File openerLog = new File(tmp, "opener.log");
		JiniTestSupport.startLookup();
		pc = JiniTestSupport.startProgram("FilePresenterTest-pc", null,
				new String[] { "se.su.dsv.fk.projcontrol.ProjControl", "-sim", "-room", "hall" });
		JiniTestSupport.startProgram("FilePresenterTest-fp", null,
				new String[] { "se.su.dsv.fk.filepresenter.FilePresenter", "-room", "hall" });
		File fpOut = new File(JiniTestSupport.buildDir(), "FilePresenterTest-fp.out");
		waitFor(fpOut, "Constructor complete.");
		PutFileInterface p = (PutFileInterface) JiniTestSupport.lookup(PutFileInterface.class,
				new Entry[] { new Name("FilePresenter") }, 10000);
		byte[] bytes = "slide one\n".getBytes();

		// No FileStarter: putFile gives up after five seconds, the projector on.
		long t0 = System.currentTimeMillis();
		String answer = (String) p.putFile("alice", "talk.txt", bytes);
		assertTrue(answer, answer.endsWith("projector found, file starter not found."));
		// At least 5000 ms shows that putFile waited out its search rather than failing at once.
		assertTrue(System.currentTimeMillis() - t0 >= 5000);
		ProjControllableRemote proj = (ProjControllableRemote) JiniTestSupport.lookup(
				ProjControllableRemote.class, new Entry[] { new Location(null, "hall", null) }, 1000);
		// The projector is on even though no file starter was found.
		assertEquals(1, proj.getPowerState());
		assertFalse(openerLog.exists());

		// Name/value pairs: the opener stub comes first on PATH, and java.io.tmpdir set to tmp
		// puts the FileStarter's save directory under tmp, where the last checks look.
		String[] env = { "PATH", new File("stubs/opener").getAbsolutePath() + ":" + System.getenv("PATH"),
				"OPENER_LOG", openerLog.getPath(), "JAVA_OPTS", "-Djava.io.tmpdir=" + tmp };
		Process dead = JiniTestSupport.startProgram("FilePresenterTest-dead", env,
				new String[] { "se.su.dsv.fk.filestarter.FileStarter", "-user", "alice", "-room", "gone" });
		assertNotNull(JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { GONE }, 10000));
		// Killed and waited for, so the process is gone while its registration stays in the lookup
		// service.
		dead.destroyForcibly().waitFor();
		for (int i = 0; i < 2; i++) // the killed one alone: tried, then skipped; neither call presents
			try {
				p.putFile("talk.txt", bytes);
				fail("presented with no live file starter");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().endsWith("projector found, file starter not found."));
			}
		JiniTestSupport.startProgram("FilePresenterTest-fs", env,
				new String[] { "se.su.dsv.fk.filestarter.FileStarter", "-user", "alice" });
		proj.setVideoMuteOn();
		assertNotNull(JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { LIVE }, 10000));
		assertTrue(((String) p.putFile("alice", "talk.txt", bytes)).startsWith("Presented talk.txt"));
		assertEquals(1, proj.getPowerState());
		assertEquals(0, proj.getVMuteState());
		List opened = Files.readAllLines(openerLog.toPath());
		assertEquals(1, opened.size());
		// split yields one more piece than there are matches, so 3 means putfileServiceID appears
		// twice in the FilePresenter's output.
		assertEquals(3, new String(Files.readAllBytes(fpOut.toPath())).split("putfileServiceID").length); // killed, live
		assertEquals(new File(tmp, "FileStarter-alice/talk.txt").getPath(), opened.get(0));
		assertArrayEquals(bytes, Files.readAllBytes(new File((String) opened.get(0)).toPath()));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Both leave the lookup service on SHUTDOWN, so that later tests do not find them.
		Object[] svcs = { JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { LIVE }, 1),
				JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { new Name("FilePresenter") }, 1) };
		// Each lookup gets 1 ms; a service not found gives null and is skipped.
		for (int i = 0; i < svcs.length; i++)
			if (svcs[i] != null)
				((PutFileInterface) svcs[i]).clickedOnce("SHUTDOWN");
		if (pc != null) pc.destroyForcibly();
		// The killed FileStarter's registration: replaced, then cancelled.
		ServiceRegistrar reg = new ConstrainableLookupLocator("jini://127.0.0.1", null).getRegistrar();
		ServiceItem[] gone = reg.lookup(new ServiceTemplate(null, null, new Entry[] { GONE }), 1).items;
		// Registering an item under the killed service's ID replaces its stale registration, and
		// cancelling the new lease then removes that ID from the lookup service.
		if (gone.length > 0)
			reg.register(new ServiceItem(gone[0].serviceID, "gone", null), 60000).getLease().cancel();
	}
}
