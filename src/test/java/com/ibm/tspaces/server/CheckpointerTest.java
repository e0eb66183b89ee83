/*
 * Checks what survives a restart of a TSServer process. Each test gets a free port and a fresh
 * directory; start launches the server there, and calling it again later brings the server back on
 * the same port and directory. stop kills whichever process is current. contents snapshots a space
 * as a TreeMap from unique tuple id to first field, so comparing snapshots checks ids as well as
 * values. The tests cover a clean Shutdown, a kill after a CheckPoint, and a space created without
 * persistence.
 */
package com.ibm.tspaces.server;

import static org.junit.Assert.*;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;

import java.io.File;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Spaces and tuples survive a restart of a TSServer (in a JVM of its own) on the same directory. */
public class CheckpointerTest {

    int port;
    File dir;
    /**
     * Replaced by each start, so stop kills the latest process.
     */
    Process server;

    @Before
    public void firstStart() throws Exception {
        port = WireClient.freePort();
        dir = WireClient.tempDir();
        start();
    }

    void start() throws Exception {
        server = WireClient.startServer(port, dir);
    }

    @After
    public void stop() {
        if (server != null) {
            server.destroyForcibly();
        }
    }

    /** The space's tuples as id -> first field. */
    static TreeMap contents(WireClient c, String space) throws Exception {
        // Scan with one formal String field matches every tuple these tests write; the reply holds
        // each matching tuple as one field.
        SuperTuple all = c.cmd(space, "Scan", new Tuple(new Field(String.class)));
        TreeMap m = new TreeMap();
        for (int i = 0; i < all.numberOfFields(); i++) {
            SuperTuple t = (SuperTuple) all.getField(i).getValue();
            // Keyed by id in a TreeMap, so lastKey is the highest surviving id.
            m.put(t.getTupleID().getUniqueID(), t.getField(0).getValue());
        }
        return m;
    }

    static int id(SuperTuple writeResult) throws Exception {
        // A Write reply carries the new TupleID in its first field.
        return ((TupleID) writeResult.getField(0).getValue()).getUniqueID();
    }

    @Test
    public void afterShutdownTheSpaceHoldsTheCommittedTuplesWithTheirIds() throws Exception {
        // User "t" with an empty password; this server is started without a users file.
        WireClient c = new WireClient(port, "t", "");
        c.create("p1");
        c.cmd("p1", "Write", new Tuple("a"));
        c.cmd("p1", "Write", new Tuple("b"));
        c.cmd("p1", "Write", new Tuple("c"));
        c.cmd("p1", "Take", new Tuple("b"));
        // an aborted transaction
        c.cmd("p1", "Write", new Tuple("d"), "tx", TupleSpace._FIRST_CMD);
        c.cmd("p1", "AbortTrans", new Tuple(), "tx", 0);
        TreeMap before = contents(c, "p1");
        assertEquals(2, before.size());
        c.cmd("Galaxy", "Shutdown", new Tuple());
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));

        start();
        c = new WireClient(port, "t", "");
        assertEquals(Boolean.TRUE, c.cmd("Galaxy", "TupleSpaceExists", new Tuple("p1")).getField(0).getValue());
        assertEquals(before, contents(c, "p1"));
        // new tuples get new ids
        assertTrue(id(c.cmd("p1", "Write", new Tuple("e"))) > ((Integer) before.lastKey()).intValue());
    }

    @Test
    public void afterAKillTheCheckpointAndTheLogAreRecoveredAndCheckPointShrinksTheLog() throws Exception {
        WireClient c = new WireClient(port, "t", "");
        c.create("p2");
        c.cmd("p2", "Write", new Tuple("a"));
        c.cmd("p2", "Write", new Tuple("b"));
        // The space's log is "p2.log" in the server directory; it grows with each Write, and
        // CheckPoint empties it.
        File log = new File(dir, "p2.log");
        assertTrue(log.length() > 0);
        c.cmd("p2", "CheckPoint", new Tuple());
        assertEquals(0, log.length());
        c.cmd("p2", "Write", new Tuple("c"));
        c.cmd("p2", "Take", new Tuple("a"));
        // a tuple taken before the kill keeps its id to itself
        int taken = id(c.cmd("p2", "Write", new Tuple("x")));
        c.cmd("p2", "Take", new Tuple("x"));
        TreeMap before = contents(c, "p2");
        // Killed without Shutdown, so the space has to be rebuilt from the checkpoint plus the
        // log.
        server.destroyForcibly().waitFor();

        start();
        c = new WireClient(port, "t", "");
        assertEquals(before, contents(c, "p2"));
        assertTrue(id(c.cmd("p2", "Write", new Tuple("e"))) > taken);
    }

    @Test
    public void aSpaceWithoutPersistenceComesBackEmpty() throws Exception {
        WireClient c = new WireClient(port, "t", "");
        ConfigTuple ct = new ConfigTuple();
        ct.setOption("Persistence", Boolean.FALSE);
        // TSCreate takes the name, a ConfigTuple and a formal SuperTuple field; with Persistence
        // false the space writes no log and comes back empty.
        c.cmd("Galaxy", "TSCreate", new Tuple("np", ct, new Field(SuperTuple.class)));
        c.cmd("np", "Write", new Tuple("a"));
        c.cmd("Galaxy", "Shutdown", new Tuple());
        assertTrue(server.waitFor(30, TimeUnit.SECONDS));

        start();
        c = new WireClient(port, "t", "");
        assertEquals(0, contents(c, "np").size());
        assertFalse(new File(dir, "np.log").exists());
    }
}
