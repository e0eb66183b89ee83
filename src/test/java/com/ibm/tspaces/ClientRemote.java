/*
 * Runs as a child JVM started by TupleSpaceSocketTest, with the job name and the space name as
 * arguments, and talks to the server on localhost over the socket. Each job runs its steps through
 * check, which prints "FAILED" and a description and exits with 1 at the first failing step. When
 * every step passes, the program prints "OK" and exits with 0, and the test waits for that line.
 * The wait job also prints WAITING before it blocks and a TOOK line afterwards, and the test reads
 * both.
 */
package com.ibm.tspaces;

import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;

/**
 * A client program for TupleSpaceSocketTest, started in a JVM of its own so that it talks to
 * the test's server over the socket: ClientRemote job space. Prints "OK" when the job worked.
 */
public class ClientRemote {

    public static void main(String[] args) throws Exception {
        String job = args[0];
        TupleSpace ts = new TupleSpace(args[1], "localhost");
        // Template for any ("w", String) tuple, used by the wait, callback and cleanup jobs.
        Tuple t = new Tuple("w", new Field(String.class));
        if (job.equals("basic")) {
            ts.write(new Tuple("a", 1));
            ts.write(new Tuple("a", 2));
            TupleID id = ts.write(new Tuple("b", 3));
            // Two "a" tuples were written, so read must return one and scan must return both.
            check(ts.read(new Tuple("a", new Field(Integer.class))) != null, "read");
            check(ts.scan(new Tuple("a", new Field(Integer.class))).numberOfFields() == 2, "scan");
            // take removes the "b" tuple, so the read that follows must find nothing.
            check(ts.take(new Tuple("b", new Field(Integer.class))).getField(1).getValue().equals(3), "take");
            check(ts.read(new Tuple("b", new Field(Integer.class))) == null, "taken");
            ts.write(person("x", 1));
            ts.write(person("x", 2));
            ts.write(person("y", 1));
            // Of the three persons, only ("p", "x", 1) satisfies all three index queries, so
            // exactly one tuple is returned and removed, and a scan with a formal who and n then
            // finds the other two.
            Tuple r = ts.consumingScan(new AndQuery(new IndexQuery("kind", "p"),
                new AndQuery(new IndexQuery("who", "x"), new IndexQuery("n", 1))));
            check(r.numberOfFields() == 1, "consumingScan " + r);
            check(ts.scan(person(null, 0)).numberOfFields() == 2, "consumed");
            check(TupleSpace.exists(args[1], "localhost") && !TupleSpace.exists("NoSuchSpace", "localhost"), "exists");
            // id names the "b" tuple taken above, so taking it again by id must throw.
            try {
                ts.takeTupleById(id);
                check(false, "takeTupleById of a taken tuple");
            } catch (TupleSpaceException e) {
            }
        } else if (job.equals("wait")) {
            // the test writes the tuple from its own JVM once it reads WAITING
            System.out.println("WAITING");
            System.out.println("TOOK " + ts.waitToTake(t).getField(1).getValue());
        } else if (job.equals("callback")) {
            final Tuple[] got = new Tuple[1];
            ts.eventRegister("Write", t, new Callback() {
                // The callback stores the tuple and wakes the main thread, which waits on the same
                // array.
                public boolean call(String op, String space, int seq, SuperTuple tuple, boolean bad) {
                    synchronized (got) {
                        got[0] = (Tuple) tuple;
                        got.notifyAll();
                    }
                    return false;
                }
            }, true);
            // ("other", "x") does not fit t, so only ("w", "event") should reach the callback.
            ts.write(new Tuple("other", "x"));
            ts.write(new Tuple("w", "event"));
            synchronized (got) {
                // Checking under the lock avoids waiting when the callback has already run;
                // otherwise the wait gives up after 5 s and check reports the null.
                if (got[0] == null)
                    got.wait(5000);
            }
            check(got[0] != null && got[0].getField(1).getValue().equals("event"), "callback " + got[0]);
        } else if (job.equals("cleanup")) {
            ts.write(new Tuple("w", "before"));
            // The space object made before the cleanup calls must still serve later commands, and
            // so must a new one made after them.
            TupleSpace.cleanup();
            TupleSpace.cleanup();
            check(ts.take(t).getField(1).getValue().equals("before"), "old object after cleanup");
            TupleSpace.cleanup();
            new TupleSpace(args[1], "localhost").write(new Tuple("w", "after"));
            check(ts.read(t) != null, "new object after cleanup");
        }
        System.out.println("OK");
        // System.exit ends the JVM even while threads the client started are still running, so the
        // test's waitFor sees the process end.
        System.exit(0);
    }

    /**
     * Builds a tuple with named fields kind, who and n; a null who or an n of 0 gives a formal
     * field, so person(null, 0) is a template for every person, and 0 cannot be stored as an
     * actual n.
     */
    static Tuple person(String who, int n) throws TupleSpaceException {
        Tuple t = new Tuple();
        t.add("kind", "p");
        t.add(who == null ? new Field("who", String.class) : new Field("who", who));
        t.add(n == 0 ? new Field("n", Integer.class) : new Field("n", n));
        return t;
    }

    /**
     * Exits at the first failed step, so the test never sees "OK" after a failure.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            System.out.println("FAILED " + what);
            System.exit(1);
        }
    }
}
