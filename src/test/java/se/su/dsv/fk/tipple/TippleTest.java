/*
 * Starts Xvfb, a lookup service, a simulated ProjControl, a FilePresenter and a FileStarter, each
 * kept in procs for stop(), then runs Driver in a child JVM on the Xvfb display. Driver opens
 * Tipple, waits for a frame for each service, checks the view filter's menu item and frame
 * visibility, saves a screenshot, clicks the FileStarter's button, drops a file on it, and finally
 * queues a late service around the discovery thread's locks. The parent test passes only if Driver
 * exits with 0 and the opener stub logged the single saved copy of the dropped file, with its
 * bytes unchanged.
 */
package se.su.dsv.fk.tipple;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.nio.file.Files;
import java.rmi.RMISecurityManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import org.junit.AfterClass;
import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;
import se.su.dsv.fk.putfile.PutFileInterface;
import se.su.dsv.fk.util.Logger;

/**
 * Tipple under Xvfb with ProjControl, FileStarter and FilePresenter running. The GUI part runs in
 * a JVM of its own (Driver), which has the Xvfb display.
 */
public class TippleTest {
	static List procs = new ArrayList();

	@Test
	public void desktopShowsServicesClicksAndDrops() throws Exception {
		File tmp = Files.createTempDirectory("tipple").toFile();
		File openerLog = new File(tmp, "opener.log"), dropped = new File(tmp, "notes.txt");
		Files.write(dropped.toPath(), "dropped bytes".getBytes());
		// -displayfd 1 makes Xvfb write the display number it picked to its standard output once
		// it is ready; its stderr is discarded.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1024x768x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		procs.add(xvfb);
		// Reading that line both waits for the server and gives the number used for DISPLAY.
		String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
		JiniTestSupport.startLookup();
		procs.add(JiniTestSupport.startProgram("TippleTest-pc", null,
				new String[] { "se.su.dsv.fk.projcontrol.ProjControl", "-sim", "-room", "tiproom" }));
		procs.add(JiniTestSupport.startProgram("TippleTest-fp", null,
				new String[] { "se.su.dsv.fk.filepresenter.FilePresenter", "-room", "tiproom" }));
		procs.add(JiniTestSupport.startProgram("TippleTest-fs",
				new String[] { "PATH", new File("stubs/opener").getAbsolutePath() + ":" + System.getenv("PATH"),
						"OPENER_LOG", openerLog.getPath(), "JAVA_OPTS", "-Djava.io.tmpdir=" + tmp },
				new String[] { "se.su.dsv.fk.filestarter.FileStarter", "-user", "alice" }));

		// The child JVM gets this JVM's own options and class path, with the file to drop as
		// args[0] and the screenshot path as args[1].
		List cmd = new ArrayList(Arrays.asList(new String[] { "java" }));
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList(new String[] { "-cp", System.getProperty("java.class.path"), Driver.class.getName(),
				dropped.getPath(), new File(JiniTestSupport.buildDir(), "tipple-screenshot.png").getPath() }));
		File out = new File(JiniTestSupport.buildDir(), "TippleTest-driver.out");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("DISPLAY", ":" + display);
		Process driver = pb.start();
		procs.add(driver);
		// The driver's output serves as the failure message; it exits 0 only when main reaches its
		// end.
		assertEquals(new String(Files.readAllBytes(out.toPath())), 0, driver.waitFor());
		assertEquals(Arrays.asList(new String[] { new File(tmp, "FileStarter-alice/notes.txt").getPath() }),
				Files.readAllLines(openerLog.toPath()));
		assertArrayEquals("dropped bytes".getBytes(), Files.readAllBytes(new File(tmp, "FileStarter-alice/notes.txt").toPath()));
	}

	@AfterClass
	public static void stop() throws Exception {
		// FileStarter and FilePresenter leave the lookup service on SHUTDOWN.
		Location[] at = { new Location(null, null, "alice"), new Location(null, "tiproom", null) };
		for (int i = 0; i < at.length; i++) {
			Object s = JiniTestSupport.lookup(PutFileInterface.class, new Entry[] { at[i] }, 1);
			if (s != null)
				((PutFileInterface) s).clickedOnce("SHUTDOWN");
		}
		for (int i = 0; i < procs.size(); i++)
			((Process) procs.get(i)).destroy(); // Xvfb removes its lock file on SIGTERM
	}

	public static class Driver {
		static Tipple t;

		/**
		 * Polls the desktop's internal frames for about 30 seconds for one with the given title.
		 */
		static TippleFrame frame(String title) throws Exception {
			for (int i = 0; i < 300; i++) {
				JInternalFrame[] fs = t.desktop.getAllFrames();
				for (int j = 0; j < fs.length; j++)
					if (fs[j].getTitle().equals(title))
						return (TippleFrame) fs[j];
				Thread.sleep(100);
			}
			throw new AssertionError("no frame " + title);
		}

		/** The message of the dialog Tipple shows next; the dialog is then closed. */
		static String dialogMessage() throws Exception {
			// Polls all windows for a showing JDialog and takes the first JOptionPane in its
			// content pane as the message; disposing it on the event thread and waiting for that
			// means the next call cannot find the same dialog.
			for (int i = 0; i < 300; i++) {
				Window[] ws = Window.getWindows();
				for (int j = 0; j < ws.length; j++)
					if (ws[j] instanceof JDialog && ws[j].isShowing()) {
						final JDialog d = (JDialog) ws[j];
						String msg = String.valueOf(((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() { d.dispose(); }
						});
						return msg;
					}
				Thread.sleep(100);
			}
			throw new AssertionError("no dialog");
		}

		public static void main(String[] args) throws Exception {
			// A failed check ends this JVM, which its AWT and Jini threads would otherwise keep alive.
			Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				// This handler is set on the main thread only; assertions run on the event thread
				// inside invokeAndWait come back to main wrapped as exceptions, so they end up
				// here as well.
				public void uncaughtException(Thread th, Throwable e) {
					e.printStackTrace();
					System.exit(1);
				}
			});
			System.setSecurityManager(new RMISecurityManager());
			String host = InetAddress.getLocalHost().getHostName().toLowerCase();
			t = new Tipple("alice", false, new Logger());
			t.setVisible(true);
			// Frame titles name the service and where it runs, here with the same lowercased host
			// name as the registrations.
			TippleFrame pc = frame("ProjControl@" + host + ".tiproom");
			final TippleFrame fs = frame("FileStarter@alice." + host + ".anywhere");
			frame("FilePresenter:tiproom(" + host + ")@" + host);

			// No ShadowProxy for alice: the filter manager keeps the menu item disabled.
			for (int i = 0; i < 100 && t.filterMenuItem.isEnabled(); i++)
				Thread.sleep(100);
			assertFalse(t.filterMenuItem.isEnabled());
			// The filter's branches, with a view that holds only the projector.
			TippleServiceMonitor m = t.tpMon;
			// Finds the projector's entry, so that the view given to the filter holds only its
			// service ID.
			for (Iterator it = m.svcMap.values().iterator(); it.hasNext();) {
				TippleServiceMonitor.svcMapEntry e = (TippleServiceMonitor.svcMapEntry) it.next();
				if (e.getGuiFrame() == pc)
					m.visibleSids = new ServiceID[] { e.getServiceID() };
			}
			// With filtering on and a filter available, only the projector's frame shows; losing
			// the filter shows all frames again but keeps the item enabled, and regaining it hides
			// the FileStarter again.
			t.enableViewFiltering(true);
			m.setFilterAvailable(true);
			assertTrue(pc.isVisible() && !fs.isVisible() && t.filterMenuItem.isEnabled());
			m.setFilterAvailable(false);
			assertTrue(fs.isVisible() && t.filterMenuItem.isEnabled());
			m.setFilterAvailable(true);
			assertFalse(fs.isVisible());
			// With filtering off, a filter that becomes available shows every frame and offers
			// Enable View Filter; losing it disables the item.
			t.enableViewFiltering(false);
			m.setFilterAvailable(true);
			assertTrue(fs.isVisible() && "Enable View Filter".equals(t.filterMenuItem.getText()));
			m.setFilterAvailable(false);
			assertFalse(t.filterMenuItem.isEnabled());

			Thread.sleep(500);
			// The screenshot covers Tipple's bounds and is written to args[1].
			ImageIO.write(new Robot().createScreenCapture(t.getBounds()), "png", new File(args[1]));

			// Clicked on the event thread; the FileStarter's status then appears in a dialog.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { fs.btn.doClick(); }
			});
			String status = dialogMessage();
			assertTrue(status, status.startsWith("FileStarter of alice on " + host));

			// The drop event is built by hand: its overrides report a Java file list holding
			// args[0], and they assert that the drop is accepted as a copy and completed
			// successfully.
			final List files = Arrays.asList(new File[] { new File(args[0]) });
			final DropTarget dt = fs.btn.getDropTarget();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(1, 1),
							DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
						public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
						public void acceptDrop(int action) { assertEquals(DnDConstants.ACTION_COPY, action); }
						public void dropComplete(boolean ok) { assertTrue(ok); }
						public Transferable getTransferable() {
							return new Transferable() {
								public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
								public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
								public Object getTransferData(DataFlavor f) { return files; }
							};
						}
					});
				}
			});
			String answer = dialogMessage();
			assertTrue(answer, answer.startsWith("Started notes.txt for alice"));

			// A service found after the butler has drained its queue, but before it waits, still gets
			// its frame: the butler is held on the map's lock, then the queue's, then the monitor.
			Constructor c = Class.forName(TippleServiceMonitor.class.getName() + "$DesktopServiceListener")
					.getDeclaredConstructor(new Class[] { TippleServiceMonitor.class });
			// The listener is built by reflection, with setAccessible, around the running monitor
			// m.
			c.setAccessible(true);
			ServiceDiscoveryListener found = (ServiceDiscoveryListener) c.newInstance(new Object[] { m });
			// Holding the map's lock, the first event sends the butler to block in containsKey;
			// each nested lock is then taken while the butler waits on it, and wait on the outer
			// lock releases it so the butler moves on, to size on the queue and then to
			// suspendButler on the monitor.
			synchronized (m.svcMap) {
				found.serviceAdded(new ServiceDiscoveryEvent(m, null, new ServiceItem(new ServiceID(1, 1), "late",
						new Entry[] { new Name("Late1"), new Location(null, "tiproom", null) })));
				while (!blockedIn(m.butlerThread, "containsKey"))
					Thread.sleep(10);
				synchronized (m.serviceEventQueue) {
					while (!blockedIn(m.butlerThread, "size"))
						m.svcMap.wait(10);
					synchronized (m) {
						while (!blockedIn(m.butlerThread, "suspendButler"))
							m.serviceEventQueue.wait(10);
						// Late2 arrives while the butler is held just before it would wait; its
						// frame must still appear once the locks are released.
						found.serviceAdded(new ServiceDiscoveryEvent(m, null, new ServiceItem(new ServiceID(2, 2), "late",
								new Entry[] { new Name("Late2"), new Location(null, "tiproom", null) })));
					}
				}
			}
			frame("Late2@tiproom");
			// Exit 0 is what the parent test checks; it also ends the AWT and Jini threads.
			System.exit(0);
		}

		/** Whether thread t is blocked entering the method named method. */
		static boolean blockedIn(Thread t, String method) {
			StackTraceElement[] s = t.getStackTrace();
			return t.getState() == Thread.State.BLOCKED && s.length > 0 && s[0].getMethodName().equals(method);
		}
	}
}
