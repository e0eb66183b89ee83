/*
 * Starts fk programs through the bin/run script as child processes and checks their -help output
 * and exit codes, then the two forms of ProjControl's -log option in a fresh temporary directory.
 */
package se.su.dsv.fk.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The fk programs' command lines, run the way their README lines start them. */
public class ProgramOptionsTest {
	/**
	 * Index 2, ProjControl, is the program both tests run beyond -help.
	 */
	static final String[] PROGRAMS = { "se.su.dsv.fk.shadowproxy.ShadowProxy", "se.su.dsv.fk.filepresenter.FilePresenter",
		"se.su.dsv.fk.projcontrol.ProjControl", "se.su.dsv.fk.tipple.Tipple" };

	/**
	 * A null dir runs the script in the current directory; stderr is merged into the output.
	 */
	static Process run(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File("bin/run").getAbsolutePath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	/**
	 * Reads the output to its end before waiting, then allows 30 seconds for the process to exit.
	 */
	static String output(Process p) throws Exception {
		String s = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return s;
	}

	@Test
	public void helpPrintsUsageAndBadOptionExitsOne() throws Exception {
		for (int i = 0; i < PROGRAMS.length; i++) {
			Process p = run(null, PROGRAMS[i], "-help");
			assertTrue(PROGRAMS[i], output(p).contains("Usage: ["));
			assertEquals(PROGRAMS[i], 0, p.exitValue());
		}
		Process p = run(null, PROGRAMS[2], "-sim", "-bogus");
		assertTrue(output(p).contains("-bogus"));
		assertEquals(1, p.exitValue());
	}

	static String waitForLog(File f) throws Exception {
		for (int i = 0; i < 300; i++) {
			String s = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
			if (s.contains("SIMULATED PROJECTOR"))
				return s;
			Thread.sleep(100);
		}
		fail("nothing logged to " + f);
		// Never reached, because fail throws; the compiler still needs a return.
		return null;
	}

	/** -log alone makes a new numbered file in the current directory; -log file appends to it. */
	@Test
	public void logAloneNumbersAFileAndLogFileAppends() throws Exception {
		File dir = Files.createTempDirectory("log").toFile();
		Process p = run(dir, PROGRAMS[2], "-sim", "-room", "logroom", "-debug", "-log");
		File[] logs = null;
		// Polls for up to about 30 seconds until a log file appears in dir.
		for (int i = 0; i < 300 && (logs == null || logs.length == 0); i++) {
			Thread.sleep(100);
			logs = dir.listFiles();
		}
		try {
			assertEquals(1, logs.length);
			assertTrue(logs[0].getName(), logs[0].getName().matches("ProjControl\\d+\\.log"));
			waitForLog(logs[0]);
		} finally {
			p.destroyForcibly();
		}
		File f = new File(dir, "given.log");
		Files.write(f.toPath(), "earlier\n".getBytes());
		p = run(dir, PROGRAMS[2], "-sim", "-room", "logroom", "-debug", "-log", f.getName());
		try {
			// The old line is kept and the new log starts right after it, with its first line
			// beginning with '['.
			assertTrue(waitForLog(f).startsWith("earlier\n["));
		} finally {
			p.destroyForcibly();
		}
		// The second run made no numbered file of its own: only the first numbered log and
		// given.log are there.
		assertEquals(2, dir.listFiles().length);
	}
}
