package se.su.dsv.fk.filepresenter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import org.junit.AfterClass;
import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;
import se.su.dsv.fk.projcontrol.ProjControllableRemote;
import se.su.dsv.fk.putfile.PutFileInterface;

public class FilePresenterTest {
	static Process pc;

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
	 * hands it the file: saved with the same bytes and given to the opener.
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
		waitFor(new File(JiniTestSupport.buildDir(), "FilePresenterTest-fp.out"), "Constructor complete.");
		PutFileInterface p = (PutFileInterface) JiniTestSupport.lookup(PutFileInterface.class,
				new Entry[] { new Name("FilePresenter") }, 10000);
		byte[] bytes = "slide one\n".getBytes();

		// No FileStarter yet (it starts while putFile runs): putFile gives up after five seconds,
		// the projector on.
		final String[] env = { "PATH", new File("stubs/opener").getAbsolutePath() + ":" + System.getenv("PATH"),
				"OPENER_LOG", openerLog.getPath(), "JAVA_OPTS", "-Djava.io.tmpdir=" + tmp };
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					JiniTestSupport.startProgram("FilePresenterTest-fs", env,
							new String[] { "se.su.dsv.fk.filestarter.FileStarter", "-user", "alice" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		long t0 = System.currentTimeMillis();
		p.putFile("talk.txt", bytes);
		assertTrue(System.currentTimeMillis() - t0 >= 5000);
		ProjControllableRemote proj = (ProjControllableRemote) JiniTestSupport.lookup(
				ProjControllableRemote.class, new Entry[] { new Location(null, "hall", null) }, 1000);
		assertEquals(1, proj.getPowerState());
		assertFalse(openerLog.exists());

		proj.setVideoMuteOn();
		assertNotNull(JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { new Name("FileStarter"), new Location(null, null, "alice") }, 10000));
		p.putFile("talk.txt", bytes);
		assertEquals(1, proj.getPowerState());
		assertEquals(0, proj.getVMuteState());
		List opened = Files.readAllLines(openerLog.toPath());
		assertEquals(1, opened.size());
		assertEquals(new File(tmp, "FileStarter-alice/talk.txt").getPath(), opened.get(0));
		assertArrayEquals(bytes, Files.readAllBytes(new File((String) opened.get(0)).toPath()));
	}

	@AfterClass
	public static void stop() throws Exception {
		// Both leave the lookup service on SHUTDOWN, so that later tests do not find them.
		Object[] svcs = { JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { new Name("FileStarter"), new Location(null, null, "alice") }, 1),
				JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { new Name("FilePresenter") }, 1) };
		for (int i = 0; i < svcs.length; i++)
			if (svcs[i] != null)
				((PutFileInterface) svcs[i]).clickedOnce("SHUTDOWN");
		if (pc != null) pc.destroyForcibly();
	}
}
