/*
 * Runs Ibutton as its own process, with a working directory under BUILD_DIR. The properties file
 * there names location ibRoom and ports 3 to 4, and one file per port under IBUTTON_DIR holds the
 * reading. A reader thread echoes the child's output and counts the lines that start with "Sending
 * personData". The test checks the repositories and that count.
 */
package shadow.sensor.ibutton;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.junit.Test;

import com.ibm.tspaces.TupleSpace;

import shadow.ShadowFixture;
import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;

/**
 * Ibutton in a process of its own, reading the reader stand-in (files per port), places the persons
 * who touch it in the configured location.
 */
public class IbuttonTest {
	/**
	 * Written by the reader thread and read by the test thread, always under this test instance's
	 * monitor.
	 */
	private int sends = 0;

	private static void write(File f, String s) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}

	private synchronized int sends() {
		return sends;
	}

	@Test
	public void touchedPersonsArePlacedInTheLocation() throws Exception {
		final TupleSpace room = ShadowFixture.location("ibRoom");
		final TupleSpace a = ShadowFixture.person("ibA");
		final TupleSpace b = ShadowFixture.person("ibB");

		String build = System.getenv("BUILD_DIR");
		File dir = new File(build, "ibutton-test");
		File ports = new File(dir, "ports");
		new File(dir, "shadow").mkdirs();
		ports.mkdirs();
		// Removes any port 4 file left by an earlier run, so only port 3 has a reading at start.
		new File(ports, "4").delete();
		write(new File(dir, "shadow/properties.txt"),
				"LOCAL_REP_NAME=ibRoom\nLOCAL_URL=127.0.0.1\nIBUTTON_FIRST_PORT=3\nIBUTTON_LAST_PORT=4\n");
		// A reading is "url,name;" per record; here ibA at this machine.
		write(new File(ports, "3"), "127.0.0.1,ibA;\n");

		ProcessBuilder pb = new ProcessBuilder(new File("bin/run").getAbsolutePath(),
				"-Djava.library.path=" + build + "/native", "shadow.sensor.ibutton.Ibutton");
		pb.directory(dir);
		pb.environment().put("IBUTTON_DIR", ports.getPath());
		pb.redirectErrorStream(true);
		final Process p = pb.start();
		// Draining the output also keeps the child from blocking on a full pipe.
		new Thread() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String l;
					while ((l = r.readLine()) != null) {
						System.out.println(l);
						if (l.startsWith("Sending personData"))
							synchronized (IbuttonTest.this) {
								sends++;
							}
					}
				} catch (Exception e) {
				}
			}
		}.start();
		try {
			assertTrue(ShadowFixture.await(20000, new ShadowFixture.Condition() {
				public boolean holds() throws Exception {
					return ShadowFixture.count(room, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "ibA") == 1;
				}
			}));
			assertEquals(1, ShadowFixture.count(a, new LocationSensorMessage(), LocationSensorMessage.LOCAL_REP_NAME, "ibRoom"));
			// an unchanged reading is not sent again
			Thread.sleep(2500);
			// After 2.5 s with the same reading, the count is still the single first send.
			assertEquals(1, sends());

			// a reading of two records sends both
			write(new File(ports, "4"), "127.0.0.1,ibB;\n");
			assertTrue(ShadowFixture.await(20000, new ShadowFixture.Condition() {
				public boolean holds() throws Exception {
					return ShadowFixture.count(room, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "ibB") == 1;
				}
			}));
			// One earlier send plus the two records now read, one from port 3 and one from port 4,
			// gives 3.
			assertEquals(3, sends());
			assertEquals(1, ShadowFixture.count(b, new LocationSensorMessage(), LocationSensorMessage.LOCAL_REP_NAME, "ibRoom"));
		} finally {
			// The child is killed and reaped in finally, even if an assertion fails.
			p.destroy();
			p.waitFor();
		}
	}
}
