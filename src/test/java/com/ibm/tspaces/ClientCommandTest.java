/*
 * Tests the socket client, TSCmdSocketImpl, against the running server and against a server thread
 * written in the test itself. Transaction commands are checked to stay invisible to another reader
 * until CommitTrans and to be undone by AbortTrans. getRef is checked to give up on a port with no
 * listener only after the set number of tries. Answers arriving in reverse order are checked to
 * reach the thread that sent each request, and an answer with sequence -1 is checked to fail the
 * pending command and leave the connection unusable.
 */
package com.ibm.tspaces;

import static org.junit.Assert.*;

import com.ibm.tspaces.server.ServerTestSupport;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * TSCmdSocketImpl: transactions, connection tries, and how answers are matched to requests.
 */
public class ClientCommandTest {

    /**
     * Template for any ("t", Integer) tuple; scan returns one field per match, so numberOfFields
     * counts the matching tuples.
     */
    static Tuple t() throws TupleSpaceException {
        return new Tuple("t", new Field(Integer.class));
    }

    @Test
    public void transactionIsSeenAfterCommitAndVanishesAfterAbort() throws Exception {
        ServerTestSupport.start();
        TupleSpace other = new TupleSpace("Trans");
        // c sends commands over the socket with the transaction, while other reads the same space
        // outside it, so its scans see only what the transaction has committed.
        TSCmd c = TSCmdSocketImpl.getRef("localhost", TupleSpace._DEFAULT_PORT);
        Transaction tr = new Transaction();
        c.command("Write", new Tuple("t", 1), "Trans", tr);
        c.command("Write", new Tuple("t", 2), "Trans", tr);
        // Both writes are still held in tr, so the outside scan finds none of them.
        assertEquals(0, other.scan(t()).numberOfFields());
        c.command("CommitTrans", new Tuple(), "Trans", tr);
        assertEquals(2, other.scan(t()).numberOfFields());
        // A new transaction: the take of ("t", 1) and the write of ("t", 3) are both undone by
        // AbortTrans, so the count stays 2 and ("t", 3) is never seen.
        tr = new Transaction();
        c.command("Take", new Tuple("t", 1), "Trans", tr);
        c.command("Write", new Tuple("t", 3), "Trans", tr);
        c.command("AbortTrans", new Tuple(), "Trans", tr);
        assertEquals(2, other.scan(t()).numberOfFields());
        assertNull(other.read(new Tuple("t", 3)));
    }

    @Test
    public void missingServerFailsAfterTheConfiguredTries() throws Exception {
        // Binding to port 0 and closing at once yields a port number on which nothing listens.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        TupleSpace.setConnectionTries(2);
        long t0 = System.currentTimeMillis();
        try {
            TSCmdSocketImpl.getRef("localhost", port);
            fail("connected to nothing");
        } catch (TupleSpaceCommunicationException e) {
            // Two failing tries must together take at least 900 ms, so getRef has to pause between
            // tries rather than fail at once.
            assertTrue(System.currentTimeMillis() - t0 >= 900);
        } finally {
            // The tries setting is static, so it is set back for the other tests even when an
            // assertion fails.
            TupleSpace.setConnectionTries(3);
        }
    }

    /**
     * A stand-in server that answers two requests in the opposite order, then answers the
     * third with a connection-level error (sequence number -1).
     */
    @Test
    public void answersAreMatchedBySequenceAndSeqMinusOneFailsAll() throws Exception {
        final ServerSocket ss = new ServerSocket(0);
        Thread server = new Thread() {
            public void run() {
                try {
                    Socket s = ss.accept();
                    // The output stream is made and flushed before the input stream so its header
                    // reaches the client; if both ends opened their ObjectInputStream first, each
                    // would block waiting for the other's header.
                    ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                    out.flush();
                    ObjectInputStream in = new ObjectInputStream(s.getInputStream());
                    in.readObject(); // credentials
                    // In each request, field 0 is the sequence number; each answer reuses it, and
                    // carries the command name taken by name().
                    Tuple r1 = (Tuple) in.readObject();
                    Tuple r2 = (Tuple) in.readObject();
                    out.writeObject(new Tuple("OK", r2.getField(0).getValue(), new Tuple(name(r2))));
                    out.writeObject(new Tuple("OK", r1.getField(0).getValue(), new Tuple(name(r1))));
                    out.flush();
                    // The third request (C2) gets a connection-level error instead of an answer.
                    in.readObject();
                    out.writeObject(new Tuple("Exception", -1, new Tuple(new TupleSpaceServerException("ObjectStream"))));
                    out.flush();
                    // The socket stays open for 2 s, so C2 fails because of the -1 answer and not
                    // because the connection closed.
                    Thread.sleep(2000);
                    s.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        server.start();
        final TSCmd c = TSCmdSocketImpl.getRef("localhost", ss.getLocalPort());
        // Two threads send C0 and C1 at the same time, so both are pending when the server answers
        // them in reverse order.
        final Object[] got = new Object[2];
        Thread[] th = new Thread[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            th[i] = new Thread() {
                public void run() {
                    try {
                        got[n] = c.command("C" + n, new Tuple(), "S", null).getField(0).getValue();
                    } catch (TupleSpaceException e) {
                        got[n] = e;
                    }
                }
            };
            th[i].start();
        }
        th[0].join(5000);
        th[1].join(5000);
        // Each thread gets its own command name even though C1 was answered first, so answers are
        // routed by sequence number and not by arrival order.
        assertEquals("C0", got[0]);
        assertEquals("C1", got[1]);
        try {
            c.command("C2", new Tuple(), "S", null);
            fail("no error");
        } catch (TupleSpaceServerException e) {
            assertEquals("ObjectStream", e.getMessage());
        }
        // After a -1 answer the connection is not reused: the next command fails with a
        // communication error.
        try {
            c.command("C3", new Tuple(), "S", null);
            fail("connection still used");
        } catch (TupleSpaceCommunicationException e) {
        }
        ss.close();
    }

    /**
     * A request's field 1 is a tuple whose field 1 holds the command name; for c.command("C0",
     * ...) this yields "C0".
     */
    static String name(Tuple request) throws TupleSpaceException {
        return (String) ((Tuple) request.getField(1).getValue()).getField(1).getValue();
    }
}
