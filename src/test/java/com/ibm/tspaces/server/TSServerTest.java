/*
 * Tests the server's Galaxy, Admin and per-space commands over the wire protocol. Most tests share
 * the in-process server from ServerTestSupport on the default port and one WireClient c; the first
 * test starts a separate process, so its Shutdown leaves the shared server running. Because the
 * shared server keeps its state for the whole run, each test uses space names of its own. values
 * flattens a reply tuple into an array for assertArrayEquals. The tests also cover creating one
 * space from many clients at once, refused commands, installing handler and factory classes sent
 * as bytes, listing a space's commands, and the class-bytes cache of the "classes" space.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.*;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.handler.AccessAttribute;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.handler.TSHandlerException;
import com.ibm.tspaces.server.handler.TSHandler;
import com.ibm.tspaces.TSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class TSServerTest {

    /**
     * One connection shared by the tests that use the in-process server.
     */
    static WireClient c;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerTestSupport.start();
        c = new WireClient(TupleSpace._DEFAULT_PORT, "tester", "");
    }

    @Test
    public void readmeLineStartsAServerThatListensAndShutsDown() throws Exception {
        // A process of its own on a free port, so the Shutdown below does not stop the shared
        // server.
        int port = WireClient.freePort();
        File dir = WireClient.tempDir();
        Process p = WireClient.startServer(port, dir);
        WireClient rc = new WireClient(port, "tester", "");
        rc.create("beforeShutdown");
        rc.cmd("beforeShutdown", "Write", new Tuple("x"));
        assertArrayEquals(new Object[] { "OK" }, values(rc.cmd("Galaxy", "Shutdown", new Tuple())));
        assertTrue("server stops", p.waitFor(30, TimeUnit.SECONDS));
        // A clean Shutdown leaves a checkpoint file named after the space with ".ckpt" in the
        // server directory.
        assertTrue("spaces checkpointed", new File(dir, "beforeShutdown.ckpt").exists());
    }

    @Test
    public void galaxyCommandsCreateOpenTestStatusAndDestroy() throws Exception {
        // With null configuration and ACL, TSCreate replies with the space name.
        assertArrayEquals(new Object[] { "g1" }, values(c.cmd("Galaxy", "TSCreate", new Tuple("g1", null, null))));
        c.cmd("g1", "Write", new Tuple("x"));
        // a second TSCreate opens the same space
        c.create("g1");
        assertEquals(1, ((Integer) c.cmd("g1", "Count", new Tuple("x")).getField(0).getValue()).intValue());
        assertArrayEquals(new Object[] { Boolean.TRUE }, values(c.cmd("Galaxy", "TupleSpaceExists", new Tuple("g1"))));
        assertArrayEquals(new Object[] { Boolean.FALSE }, values(c.cmd("Galaxy", "TupleSpaceExists", new Tuple("nog1"))));
        // Status replies "Running" plus the version the in-process server reports.
        assertArrayEquals(new Object[] { "Running", TSServer.getVersion() }, values(c.cmd("Galaxy", "Status", new Tuple())));

        // Galaxy and Admin cannot be destroyed (TSNoDelete); after g1 is destroyed, destroying it
        // again gives TSNonExists.
        assertTrue(c.refused("Galaxy", "TSDestroy", new Tuple("Galaxy")).contains("TSNoDelete"));
        assertTrue(c.refused("Galaxy", "TSDestroy", new Tuple("Admin")).contains("TSNoDelete"));
        assertArrayEquals(new Object[] { "g1" }, values(c.cmd("Galaxy", "TSDestroy", new Tuple("g1"))));
        assertArrayEquals(new Object[] { Boolean.FALSE }, values(c.cmd("Galaxy", "TupleSpaceExists", new Tuple("g1"))));
        assertTrue(c.refused("Galaxy", "TSDestroy", new Tuple("g1")).contains("TSNonExists"));
    }

    @Test(timeout = 60000)
    public void clientsCreatingOneSpaceAtOnceGetOneSpace() throws Exception {
        // Eight clients, each on its own connection, so the creates reach the server concurrently.
        WireClient[] w = new WireClient[8];
        for (int i = 0; i < w.length; i++) {
            w[i] = new WireClient(TupleSpace._DEFAULT_PORT, "tester", "");
        }
        ExecutorService pool = Executors.newFixedThreadPool(w.length);
        for (int r = 0; r < 20; r++) {
            String name = "race" + r;
            // A new barrier and space name each round; the barrier releases all eight creates
            // together, 20 times.
            CyclicBarrier together = new CyclicBarrier(w.length);
            List<Callable<Object>> creators = new ArrayList<Callable<Object>>();
            for (WireClient x : w) {
                creators.add(() -> { together.await(); x.create(name); return null; });
            }
            for (Future<Object> f : pool.invokeAll(creators)) {
                // get rethrows any exception a creator hit.
                f.get();
            }
            int n = 0;
            // TS.getSpaces can be read directly because the shared server runs in this JVM.
            for (TS ts : TS.getSpaces()) {
                n += ts.getTSName().equals(name) ? 1 : 0;
            }
            assertEquals(name, 1, n);
            // Writing through the first client and reading through the last shows that both use
            // the same space.
            w[0].cmd(name, "Write", new Tuple("x"));
            assertArrayEquals(new Object[] { "x" }, values(w[7].cmd(name, "Read", new Tuple("x"))));
        }
    }

    @Test
    public void unknownSpaceAndUnknownCommandAreRefused() throws Exception {
        assertTrue(c.refused("NoSuchSpace", "Read", new Tuple("x")).contains("Unable to locate TupleSpace"));
        c.create("u1");
        assertTrue(c.refused("u1", "Frobnicate", new Tuple()).contains("TSHandlerCmdNotImplemented"));
    }

    /** A handler sent to the server as class bytes. */
    public static class Echo extends TSHandler {
        public AccessAttribute[] attributes(String cmd, SuperTuple arg) {
            return null;
        }

        public SuperTuple command(com.ibm.tspaces.server.TS ts, String cmd, SuperTuple arg,
                String clientID, TSResponse resp, String user) throws TSHandlerException {
            try {
                // The reply echoes the command name and the space name; a TupleSpaceException from
                // getTSName is rethrown as a TSHandlerException.
                return new Tuple("echo", cmd, ts.getTSName());
            } catch (TupleSpaceException e) {
                throw new TSHandlerException(e.getMessage());
            }
        }
    }

    /** A factory sent as class bytes; it sends "Shout" to an Echo. */
    public static class ShoutFactory extends TSFactory {
        public ShoutFactory() {
            // The factory sends the single command "Shout" to a new Echo.
            super(new String[] { "Shout" }, new Echo());
        }
    }

    static byte[] bytes(Class c) throws Exception {
        // The greedy pattern strips everything up to the last dot, e.g.
        // "com.ibm.tspaces.server.TSServerTest$Echo" becomes "TSServerTest$Echo.class", which
        // getResourceAsStream resolves in the class's own package.
        return c.getResourceAsStream(c.getName().replaceAll(".*\\.", "") + ".class").readAllBytes();
    }

    @Test
    public void addHandlerAndAddFactoryInstallClassesSentAsBytes() throws Exception {
        c.create("h1");
        assertTrue(c.refused("h1", "Hello", new Tuple()).contains("TSHandlerCmdNotImplemented"));
        // ADDHANDLER takes the command name, the class name and the class bytes; before it,
        // "Hello" is refused as not implemented.
        c.cmd("h1", "ADDHANDLER", new Tuple("Hello", Echo.class.getName(), bytes(Echo.class)));
        assertArrayEquals(new Object[] { "echo", "Hello", "h1" }, values(c.cmd("h1", "Hello", new Tuple())));

        // ADDFACTORY takes only the class name and bytes, because the factory supplies its own
        // command names.
        c.cmd("h1", "ADDFACTORY", new Tuple(ShoutFactory.class.getName(), bytes(ShoutFactory.class)));
        assertArrayEquals(new Object[] { "echo", "Shout", "h1" }, values(c.cmd("h1", "Shout", new Tuple())));
        // the data commands still reach the bottom of the chain
        c.cmd("h1", "Write", new Tuple("y"));
        assertArrayEquals(new Object[] { "y" }, values(c.cmd("h1", "Read", new Tuple("y"))));
    }


    @Test
    public void adminListsTheCommandsOfASpace() throws Exception {
        c.create("a1");
        // Asked through the Admin space, with the target space's name as the argument.
        SuperTuple list = c.cmd("Admin", "GetCommandList", new Tuple("a1"));
        List names = Arrays.asList(values(list));
        assertTrue(names.containsAll(Arrays.asList("Write", "Read", "Take", "CheckPoint")));
    }

    static Object[] values(SuperTuple t) throws Exception {
        Object[] v = new Object[t.numberOfFields()];
        for (int i = 0; i < v.length; i++) {
            v[i] = t.getField(i).getValue();
        }
        return v;
    }

    @Test
    public void classLoaderSpaceCachesClassBytesWrittenToClasses() throws Exception {
        c.create("classes");
        byte[] b = { 1, 2, 3 };
        c.cmd("classes", "Write", new Tuple("com.example.Foo", b));
        // Read from the in-process server object, which only works because that server shares this
        // JVM.
        TSClassLoaderTS loader = TSServer.getRef()._classLoaderTS;
        // Polls up to 100 times at 100 ms (about 10 s), since the bytes may reach the cache only
        // after the Write has returned.
        for (int i = 0; i < 100 && loader.loadClassBytes("com.example.Foo") == null; i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(b, loader.loadClassBytes("com.example.Foo"));
    }
}
