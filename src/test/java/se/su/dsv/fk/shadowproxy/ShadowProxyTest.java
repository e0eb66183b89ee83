/*
 * Two tests of the ShadowProxy. The first starts it as a program for one user and checks, through
 * the lookup service, that its gateway reports the user's project and location and records an
 * entered location, and that its service view grows when the user's FileStarter appears and
 * shrinks when that FileStarter leaves. The second builds a ShadowProxyScanner in-process and uses
 * nested locks and blocked-thread checks to queue a service at the moment its worker thread is
 * about to wait.
 */
package se.su.dsv.fk.shadowproxy;

import static org.junit.Assert.*;
import static shadow.ShadowFixture.*;

import com.ibm.tspaces.TupleSpace;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.entry.Location;

import org.junit.Test;

import se.su.dsv.fk.JiniTestSupport;
import se.su.dsv.fk.putfile.PutFileInterface;
import se.su.dsv.martinj.shadowapi.ShadowAPIDummy;
import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;
import shadow.repository.ProjectAssociator;

public class ShadowProxyTest {

	@Test
	public void answersJiniClientsAndFollowsTheUsersFileStarters() throws Exception {
		JiniTestSupport.startLookup();
		TupleSpace anna = person("spAnna");
		project("spProj");
		TupleSpace room = location("spRoom");
		new ProjectAssociator("spProj", HOST).associatePerson("spAnna", HOST);
		copy(room, new LocationSensorMessage(), anna, 1.0);
		Process proxy = JiniTestSupport.startProgram("ShadowProxyTest-sp", null,
			new String[] {"se.su.dsv.fk.shadowproxy.ShadowProxy", "-url", "http://" + HOST, "-user", "spAnna"});
		Process starter = null;
		try {
			// Found by the third Location field, which holds the user.
			final ShadowProxyGatewayInterface gw = (ShadowProxyGatewayInterface) JiniTestSupport.lookup(
				ShadowProxyGatewayInterface.class, new Entry[] {new Location(null, null, "spAnna")}, 30000);
			assertNotNull(gw);
			assertEquals("spAnna", gw.getUser());
			assertEquals(Arrays.asList("spProj"), Arrays.asList(gw.getProjects()));
			assertEquals(Arrays.asList("spRoom"), Arrays.asList(gw.getLocation("spProj", "spAnna")));
			gw.enterLocation("spRoom");
			assertEquals(1, count(room, new PersonSensorMessage(), PersonSensorMessage.PERSONAL_REP_NAME, "spAnna"));
			assertEquals(0, gw.getServiceView().length);

			starter = JiniTestSupport.startProgram("ShadowProxyTest-fs", null,
				new String[] {"se.su.dsv.fk.filestarter.FileStarter", "-user", "spAnna"});
			assertTrue(await(30000, new Condition() {
				public boolean holds() throws Exception { return gw.getServiceView().length == 1; }
			}));
			PutFileInterface fs = (PutFileInterface) JiniTestSupport.lookup(
				PutFileInterface.class, new Entry[] {new Location(null, null, "spAnna")}, 10000);
			// SHUTDOWN makes the FileStarter leave the lookup service, so the view must fall back
			// to empty.
			fs.clickedOnce("SHUTDOWN");
			assertTrue(await(30000, new Condition() {
				public boolean holds() throws Exception { return gw.getServiceView().length == 0; }
			}));
		} finally {
			proxy.destroy();
			if (starter != null)
				starter.destroy();
		}
	}

	/**
	 * A service found after the worker has drained its queue, but before it waits, is still stored:
	 * the worker is held on the queue's lock, then on the scanner's, while the service is queued.
	 */
	@Test
	public void storesAServiceFoundJustBeforeTheWorkerWaits() throws Exception {
		JiniTestSupport.startLookup();
		person("spLate");
		final Thread[] worker = new Thread[1];
		final CountDownLatch busy = new CountDownLatch(1), go = new CountDownLatch(1);
		// The first addService records the calling thread as the worker and holds it on go until
		// the test is ready; later calls only store.
		final ShadowAPIDummy store = new ShadowAPIDummy("spLate", null) {
			public void addService(Object service, String descXML, long expirationTime) {
				super.addService(service, descXML, expirationTime);
				if (busy.getCount() > 0) {
					worker[0] = Thread.currentThread();
					busy.countDown();
					try { go.await(); } catch (InterruptedException e) { }
				}
			}
		};
		ShadowProxyScanner scanner = new ShadowProxyScanner(
			new ShadowProxy(false, null, "spLate", new URL("http://" + HOST)), store);
		ShadowProxyScanner.ServiceListener found = scanner.new ServiceListener();
		found.serviceAdded(new ServiceDiscoveryEvent(this, null, new ServiceItem(new ServiceID(1, 1), null, new Entry[0])));
		assertTrue(busy.await(5, TimeUnit.SECONDS));
		// With the queue's lock held, releasing go lets the worker finish addService and then
		// block on that lock in size.
		synchronized (scanner.dmlMessageQueue) {
			go.countDown();
			while (!blockedIn(worker[0], "size"))
				Thread.sleep(10);
			synchronized (scanner) {
				while (!blockedIn(worker[0], "suspendWorker"))
					scanner.dmlMessageQueue.wait(10);
				// Queued while the worker is held just before it would wait, so the store ends up
				// with both IDs only if this service is not lost.
				found.serviceAdded(new ServiceDiscoveryEvent(this, null, new ServiceItem(new ServiceID(2, 2), null, new Entry[0])));
			}
		}
		assertTrue(await(5000, new Condition() {
			public boolean holds() { return store.getServiceIDs().length == 2; }
		}));
	}

	/** Whether thread t is blocked entering the method named method. */
	static boolean blockedIn(Thread t, String method) {
		StackTraceElement[] s = t.getStackTrace();
		// A thread blocked on a monitor has the method that is taking the lock as its top frame,
		// so that frame's name tells where the thread is held.
		return t.getState() == Thread.State.BLOCKED && s.length > 0 && s[0].getMethodName().equals(method);
	}
}
