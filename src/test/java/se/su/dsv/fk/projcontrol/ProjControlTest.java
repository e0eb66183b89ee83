/*
 * Starts a lookup service and a simulated ProjControl in room lab as a separate program, finds it
 * through the lookup service and calls it over RMI to switch power and video mute on.
 */
package se.su.dsv.fk.projcontrol;

import static org.junit.Assert.*;

import java.net.InetAddress;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import org.junit.AfterClass;
import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;

public class ProjControlTest {
	static Process pc;

	/** ProjControl -sim -room lab registers with Jini; a client drives the simulator over RMI. */
	@Test
	public void simulatedProjectorThroughLookup() throws Exception {
		JiniTestSupport.startLookup();
		pc = JiniTestSupport.startProgram("ProjControlTest", null,
				new String[] { "se.su.dsv.fk.projcontrol.ProjControl", "-sim", "-room", "lab" });
		// Lowercased host name, matched against the first field of the Location the ProjControl
		// registers with.
		String host = InetAddress.getLocalHost().getHostName().toLowerCase();
		ProjControllableRemote p = (ProjControllableRemote) JiniTestSupport.lookup(ProjControllableRemote.class,
				new Entry[] { new Name("ProjControl"), new Location(host, "lab", null) }, 30000);
		assertNotNull("ProjControl not found", p);
		p.setPowerOn();
		assertEquals(1, p.getPowerState());
		p.setVideoMuteOn();
		assertEquals(1, p.getVMuteState());
		assertTrue(p.getProjectorDescriptionText().endsWith("in room lab"));
	}

	@AfterClass
	public static void stop() {
		// pc stays null if the test failed before starting the program.
		if (pc != null)
			pc.destroyForcibly();
	}
}
