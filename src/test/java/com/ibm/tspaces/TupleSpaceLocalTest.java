/*
 * Runs TupleSpace calls inside the JVM that runs the server, where TSCmdLocalImpl._self is set.
 * Covers write, update, take, read and delete, both by id and by template, as well as exists,
 * waitToTake, a Write callback and the static _shutdown flag. The last test holds one getRef call
 * inside setup by hooking System.out with Debug.ON, then checks that a second caller waits and
 * gets the same instance. Every test that changes _shutdown, _self, _callback, System.out or
 * Debug.ON sets it back in a finally block, because these are static and shared with the other
 * tests.
 */
package com.ibm.tspaces;

import static org.junit.Assert.*;

import com.ibm.tspaces.server.ServerTestSupport;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TupleSpace in the TSServer's own JVM, which goes through TSCmdLocalImpl.
 */
public class TupleSpaceLocalTest {

    @BeforeClass
    public static void server() throws Exception {
        ServerTestSupport.start();
    }

    static Tuple w() throws TupleSpaceException {
        return new Tuple("w", new Field(String.class));
    }

    @Test
    public void sameCallsWorkInTheServersJVM() throws Exception {
        TupleSpace ts = new TupleSpace("LocalCalls");
        // A non-null _self shows that calls in this JVM go through the local implementation.
        assertNotNull(TSCmdLocalImpl._self);
        TupleID a = ts.write(new Tuple("w", "a"));
        ts.write(new Tuple("w", "b"));
        assertEquals(2, ts.scan(w()).numberOfFields());
        // update keeps the id: afterwards a names ("w", "c"), and ("w", "a") is gone.
        TupleID u = ts.update(a, new Tuple("w", "c"));
        assertEquals(a, u);
        assertNull(ts.read(new Tuple("w", "a")));
        assertNotNull(ts.take(new Tuple("w", "c")));
        // a's tuple was just taken, so both taking it by id and updating it must throw.
        try {
            ts.takeTupleById(a);
            fail("takeTupleById of a taken tuple");
        } catch (TupleSpaceException e) {
        }
        try {
            ts.update(a, new Tuple("w", "d"));
            fail("update of a missing id");
        } catch (TupleSpaceException e) {
        }
        // Only ("w", "b") is left; deleting it by id empties the space.
        TupleID b = ts.read(w()).getTupleID();
        ts.deleteTupleById(b);
        assertEquals(0, ts.scan(w()).numberOfFields());
        ts.write(new Tuple("w", "e"));
        ts.write(new Tuple("w", "e"));
        // delete by template removes every match and returns how many it removed: two equal tuples
        // give 2.
        assertEquals(2, ts.delete(new Tuple("w", "e")));
        assertTrue(TupleSpace.exists("LocalCalls", "localhost"));
        assertFalse(TupleSpace.exists("LocalMissing", "localhost"));
    }

    @Test
    public void waitToTakeAndCallbackInTheServersJVM() throws Exception {
        final TupleSpace ts = new TupleSpace("LocalWait");
        final Tuple[] got = new Tuple[2];
        // The callback fills got[1], and the waiting thread fills got[0].
        ts.eventRegister("Write", w(), new Callback() {
            public boolean call(String op, String space, int seq, SuperTuple tuple, boolean bad) {
                synchronized (got) {
                    got[1] = (Tuple) tuple;
                    got.notifyAll();
                }
                return false;
            }
        }, false);
        Thread t = new Thread() {
            public void run() {
                try {
                    got[0] = ts.waitToTake(w());
                } catch (TupleSpaceException e) {
                }
            }
        };
        t.start();
        // The thread still being alive after 700 ms shows that waitToTake is blocked while nothing
        // matches.
        t.join(700);
        assertTrue("waitToTake returned before the write", t.isAlive());
        // This single write both ends the waitToTake and fires the callback, so both slots should
        // hold "x".
        ts.write(new Tuple("w", "x"));
        t.join(5000);
        assertEquals("x", got[0].getField(1).getValue());
        synchronized (got) {
            if (got[1] == null)
                got.wait(5000);
        }
        assertEquals("x", got[1].getField(1).getValue());
    }

    @Test
    public void shutdownRefusesANewCommandAndLeavesThePendingOnes() throws Exception {
        final TupleSpace ts = new TupleSpace("LocalShutdown");
        final Object[] got = new Object[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    got[0] = ts.waitToTake(w());
                } catch (TupleSpaceException e) {
                    got[0] = e;
                }
            }
        };
        t.start();
        t.join(700);
        // The flag is raised while a waitToTake is pending, so the test can tell a new command
        // apart from one already in progress.
        TSCmdLocalImpl._shutdown = true;
        try {
            ts.write(new Tuple("w", "x"));
            fail("a new command was taken during shutdown");
        } catch (TupleSpaceServerException e) {
        } finally {
            // Cleared in finally because every later command in this JVM would otherwise be
            // refused.
            TSCmdLocalImpl._shutdown = false;
        }
        // The pending waitToTake must have neither failed nor returned; the write of "y" after the
        // flag is cleared then completes it.
        t.join(700);
        assertTrue("the pending waitToTake failed: " + got[0], t.isAlive());
        ts.write(new Tuple("w", "y"));
        t.join(5000);
        assertEquals("y", ((Tuple) got[0]).getField(1).getValue());
    }

    @Test(timeout = 20000)
    public void getRefWaitsWhileAnotherThreadSetsUp() throws Exception {
        // The shared instance and callback thread are saved so the finally block can put them
        // back.
        TSCmdLocalImpl old = TSCmdLocalImpl._self;
        CallbackThread oldCallback = TSCmdLocalImpl._callback;
        final CountDownLatch inSetup = new CountDownLatch(1), release = new CountDownLatch(1);
        PrintStream out = System.out;
        final TSCmdLocalImpl[] got = new TSCmdLocalImpl[2];
        Thread[] t = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            t[i] = new Thread() {
                public void run() {
                    got[n] = TSCmdLocalImpl.getRef(TSCmdSocketImpl.userName(), TSCmdSocketImpl.password());
                }
            };
        }
        // the first getRef is held in setup at its first debug line
        System.setOut(new PrintStream(out) {
            // Any println(Object) whose text starts with the setup line blocks until release is
            // counted down; nothing is printed for these calls.
            public void println(Object o) {
                if (String.valueOf(o).startsWith("TSCmdLocalImpl.setup()")) {
                    inSetup.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        // Debug output is turned on so that setup's debug line reaches the hook above.
        Debug.ON = true;
        try {
            // Clearing _self makes the next getRef set up anew.
            TSCmdLocalImpl._self = null;
            t[0].start();
            // t[1] starts only once t[0] is known to be inside setup.
            inSetup.await();
            t[1].start();
            // If t[1] is still alive after 700 ms, it is waiting rather than returning the
            // instance that is only half set up.
            t[1].join(700);
            assertTrue("getRef returned an instance still in setup", t[1].isAlive());
        } finally {
            Debug.ON = false;
            System.setOut(out);
            // release is counted down even on failure so that t[0] can finish; both threads are
            // joined before _self and _callback are restored, so a late setup cannot overwrite the
            // restored values.
            release.countDown();
            t[0].join();
            t[1].join();
            TSCmdLocalImpl._self = old;
            TSCmdLocalImpl._callback = oldCallback;
        }
        // Both callers must end up with the one instance built by the first.
        assertSame(got[0], got[1]);
    }
}
