package com.ibm.tspaces.server;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A client that speaks the wire protocol directly (credentials tuple, then transport tuples), so
 * tests can reach a server on any port; and a starter of a TSServer in a JVM of its own.
 */
public class WireClient {
    ObjectOutputStream out;
    ObjectInputStream in;
    int seq = 0;

    public WireClient(int port, String user, String password) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(30000);
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        in = new ObjectInputStream(socket.getInputStream());
        out.writeObject(new Tuple(user, password));
        out.flush();
    }

    /** A stand-alone command; returns the value or throws the exception the server sent. */
    public SuperTuple cmd(String space, String cmd, SuperTuple arg) throws Exception {
        return cmd(space, cmd, arg, "raw" + seq, TupleSpace._STAND_ALONE_CMD);
    }

    public SuperTuple cmd(String space, String cmd, SuperTuple arg, String clientID, int flag)
            throws Exception {
        out.writeObject(new Tuple(new Integer(++seq), new Tuple(space, cmd, arg), clientID,
                new Integer(flag)));
        out.flush();
        out.reset();
        Tuple r = (Tuple) in.readObject();
        SuperTuple value = (SuperTuple) r.getField(2).getValue();
        if (r.getField(0).getValue().equals("Exception")) {
            throw (TupleSpaceException) value.getField(0).getValue();
        }
        return value;
    }

    /** Creates (or opens) a space with no configuration and no ACL. */
    public void create(String space) throws Exception {
        cmd("Galaxy", "TSCreate", new Tuple(space, new Field(SuperTuple.class),
                new Field(SuperTuple.class)));
    }

    /** The message of the exception the server sends for a command that must fail. */
    public String refused(String space, String cmd, SuperTuple arg) throws Exception {
        try {
            cmd(space, cmd, arg);
        } catch (TupleSpaceException e) {
            return e.getMessage();
        }
        org.junit.Assert.fail(cmd + " on " + space + " was not refused");
        return null;
    }

    public static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    public static File tempDir() throws Exception {
        final File dir = Files.createTempDirectory("tsserver").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                ServerTestSupport.delete(dir);
            }
        });
        return dir;
    }

    /** Starts TSServer with bin/run as the README says and waits until it accepts. */
    public static Process startServer(int port, File dir, String... more) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
                "bin/run", "com.ibm.tspaces.server.TSServer", "-p", "" + port, "-d", dir.getPath(),
                "-h", "0"));
        cmd.addAll(java.util.Arrays.asList(more));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(dir, "server-" + port + ".out"));
        final Process p = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                p.destroyForcibly();
            }
        });
        for (int i = 0; i < 300 && p.isAlive(); i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return p;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("TSServer did not start: "
                + new String(Files.readAllBytes(new File(dir, "server-" + port + ".out").toPath())));
    }
}
