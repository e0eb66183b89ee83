/*
 * Starts ClientRemote in a child JVM with this JVM's arguments and class path, so the child
 * reaches the server started here only through the socket. Stdout and stderr are merged, and the
 * test reads that output until the child prints the expected line. Each child is destroyed in a
 * finally block, and also by a daemon thread after 30 s. The wait test writes from this JVM to end
 * the child's waitToTake, then checks that the child took the tuple.
 */
package com.ibm.tspaces;

import static org.junit.Assert.*;

import com.ibm.tspaces.server.ServerTestSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of a client program in another JVM (ClientRemote) against a running TSServer.
 */
public class TupleSpaceSocketTest {

    @BeforeClass
    public static void server() throws Exception {
        ServerTestSupport.start();
    }

    /** Starts ClientRemote job space, to be killed after 30 s. */
    static Process start(String job, String space) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        // The child gets the same JVM flags as this one.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("com.ibm.tspaces.ClientRemote");
        cmd.add(job);
        cmd.add(space);
        // Merging stderr into stdout lets a child's stack trace show up in the message lineFrom
        // fails with.
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread killer = new Thread() {
            public void run() {
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                }
                p.destroy();
            }
        };
        // As a daemon, the killer never keeps the test JVM alive; a hung child is destroyed after
        // 30 s, which ends its output, so readLine returns null.
        killer.setDaemon(true);
        killer.start();
        return p;
    }

    /** Reads the output until a line starts with prefix; returns that line. */
    static String lineFrom(BufferedReader in, String prefix) throws Exception {
        StringBuffer all = new StringBuffer();
        String line;
        // readLine returns null at end of output; the lines read before the prefix are kept for
        // the failure message.
        while ((line = in.readLine()) != null) {
            if (line.startsWith(prefix))
                return line;
            all.append(line).append('\n');
        }
        fail("no " + prefix + " from the client:\n" + all);
        // Never reached, because fail throws; it is needed only so the method compiles.
        return null;
    }

    static void job(String job, String space) throws Exception {
        Process p = start(job, space);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            assertEquals("OK", lineFrom(in, "OK"));
            // waitFor returns true only if the child has exited within 20 s.
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        } finally {
            p.destroy();
        }
    }

    @Test
    public void remoteProgramWritesReadsTakesScansAndConsumes() throws Exception {
        job("basic", "SocketBasic");
    }

    @Test
    public void callbackIsCalledForAMatchingWrite() throws Exception {
        job("callback", "SocketEvents");
    }

    @Test
    public void clientSurvivesCleanupAndReconnects() throws Exception {
        job("cleanup", "SocketCleanup");
    }

    @Test
    public void waitToTakeBlocksUntilAnotherClientWrites() throws Exception {
        Process p = start("wait", "SocketWait");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            lineFrom(in, "WAITING");
            Thread.sleep(1000);
            // One second after WAITING, an empty buffer means the child has printed no TOOK line
            // yet, so its waitToTake is still blocked.
            assertFalse("waitToTake returned before the write", in.ready());
            TupleSpace ts = new TupleSpace("SocketWait");
            ts.write(new Tuple("w", "other"));
            assertEquals("TOOK other", lineFrom(in, "TOOK"));
            // The child took the tuple, so no ("w", String) tuple is left.
            assertNull(ts.read(new Tuple("w", new Field(String.class))));
        } finally {
            p.destroy();
        }
    }
}
