package se.su.dsv.fk.projcontrol;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import net.jini.core.entry.Entry;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import org.junit.Test;

import projector.Eps1024Projector;
import se.su.dsv.fk.JiniTestSupport;

/** ProjControl -port COM1 -room serial drives the projector stand-in through the javax.comm stand-in. */
public class SerialProjControlTest {

	@Test
	public void projControlOnSerialPortIsCalledRemotely() throws Exception {
		JiniTestSupport.startLookup();
		ServerSocket ss = new ServerSocket(0);
		Eps1024Projector projector = new Eps1024Projector(ss);
		// a room of its own: a ProjControl that another test stopped stays registered in room lab
		// until its lease ends
		Process p = JiniTestSupport.startProgram("SerialProjControl",
				new String[] { "JAVA_OPTS", "-Djavax.comm.port.COM1=localhost:" + ss.getLocalPort() },
				new String[] { "se.su.dsv.fk.projcontrol.ProjControl", "-port", "COM1", "-room", "serial" });
		try {
			Entry[] attrs = { new Name("ProjControl"), new Location(null, "serial", null) };
			ProjControllableRemote pc = (ProjControllableRemote) JiniTestSupport.lookup(ProjControllableRemote.class, attrs, 60000);
			assertNotNull("ProjControl registered", pc);
			assertTrue(pc.getProjectorDescriptionText().startsWith("ELECTROHOME EPS-1024 on port COM1 of host "));
			assertEquals(0, pc.getPowerState());
			pc.setPowerOn();
			pc.refreshStateInformation();
			assertEquals(1, pc.getPowerState());
			pc.setVideoSource(2);
			assertEquals("!PRM08", projector.commands.elementAt(projector.commands.size() - 2));
		} finally {
			p.destroy();
			p.waitFor();
			ss.close();
		}
	}
}
