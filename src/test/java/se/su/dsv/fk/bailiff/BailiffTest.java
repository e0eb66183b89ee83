package se.su.dsv.fk.bailiff;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Name;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;

public class BailiffTest {
	static Process bf;
	static BailiffInterface bailiff;

	/** The migrating agent: writes the JVM it runs in to a file. */
	public static class Agent implements Serializable {
		public void arrive(String file) throws Exception {
			FileWriter w = new FileWriter(file);
			w.write(ProcessHandle.current().pid() + " " + System.getProperty("java.version"));
			w.close();
		}
	}

	/** An Agent whose class comes from a loader of its own, so that RMI sends its codebase along. */
	static Object agent() throws Exception {
		URL classes = Agent.class.getProtectionDomain().getCodeSource().getLocation();
		return new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())
				.loadClass(Agent.class.getName()).getDeclaredConstructor().newInstance();
	}

	@BeforeClass
	public static void start() throws Exception {
		JiniTestSupport.startLookup();
		bf = JiniTestSupport.startProgram("BailiffTest", null, new String[] { "se.su.dsv.fk.bailiff.Bailiff", "-room", "lab" });
		bailiff = (BailiffInterface) JiniTestSupport.lookup(BailiffInterface.class, new Entry[] { new Name("Bailiff") }, 30000);
		assertNotNull("Bailiff not found", bailiff);
	}

	/** The Bailiff answers, loads a migrating agent's class from its codebase and runs it in its own JVM. */
	@Test
	public void agentMigratesAndRuns() throws Exception {
		assertTrue(bailiff.ping().contains("alive"));
		String version = bailiff.getProperty("java.version");
		assertEquals(System.getProperty("java.version"), version);
		File out = new File(Files.createTempDirectory("bf").toFile(), "arrived");
		bailiff.migrate(agent(), "arrive", new Object[] { out.getPath() });
		for (int i = 0; i < 100 && out.length() == 0; i++)
			Thread.sleep(100);
		assertEquals(bf.pid() + " " + version, new String(Files.readAllBytes(out.toPath())));
	}

	@Test(expected = NoSuchMethodException.class)
	public void wrongMethodName() throws Exception {
		bailiff.migrate(agent(), "leave", new Object[] { "x" });
	}

	@AfterClass
	public static void stop() {
		if (bf != null)
			bf.destroyForcibly();
	}
}
