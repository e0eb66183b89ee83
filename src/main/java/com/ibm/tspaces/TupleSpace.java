package com.ibm.tspaces;

import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.server.TSServer;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * A named tuple space on a TupleSpace server. The constructor creates the space on the server
 * or opens it if it exists. Commands go through the in-process TSCmdLocalImpl when a TSServer
 * runs in this JVM and the host names this machine, otherwise through the socket connection
 * to the host, which all TupleSpace objects of that host share.
**/

public class TupleSpace {

    /** Port of the TupleSpace server. */
    public static final int _DEFAULT_PORT = 8200;

    /** Transaction flags of a request: inside a transaction, its first command, or alone. */
    static final int _NORMAL_CMD = 0;
    public static final int _FIRST_CMD = 1;
    public static final int _STAND_ALONE_CMD = 2;

    static boolean _DEBUG = false;
    static int _connectionTries = 3;
    static int _connectionWaitTime = 10;
    private static int _seq = 0;

    private String _name;
    private String _host;
    private boolean _local;

    public TupleSpace(String name) throws TupleSpaceException {
        this(name, "localhost");
    }

    public TupleSpace(String name, String host) throws TupleSpaceException {
        _name = name;
        _host = host;
        _local = isLocalHost(host);
        command("TSCreate", new Tuple(name, new Field(SuperTuple.class), new Field(SuperTuple.class)), "Galaxy");
    }

    public String getName() {
        return _name;
    }

    public String getServer() {
        return _host;
    }

    public TupleID write(SuperTuple tuple) throws TupleSpaceException {
        return (TupleID) command("Write", tuple, _name).getField(0).getValue();
    }

    public Tuple read(SuperTuple template) throws TupleSpaceException {
        return (Tuple) command("Read", template, _name);
    }

    public Tuple take(SuperTuple template) throws TupleSpaceException {
        return (Tuple) command("Take", template, _name);
    }

    /** Take a matching tuple, waiting until one is written. */
    public Tuple waitToTake(SuperTuple template) throws TupleSpaceException {
        return (Tuple) command("WaitToTake", template, _name);
    }

    /** All matching tuples, each a field of the returned tuple. */
    public Tuple scan(SuperTuple template) throws TupleSpaceException {
        return (Tuple) command("Scan", template, _name);
    }

    /** Take all tuples the query selects, each a field of the returned tuple. */
    public Tuple consumingScan(AndQuery query) throws TupleSpaceException {
        return (Tuple) command("ConsumingScan", new Tuple(query), _name);
    }

    /** Replace the tuple with this id by tuple, which keeps the id. */
    public TupleID update(TupleID id, SuperTuple tuple) throws TupleSpaceException {
        return (TupleID) command("Update", new Tuple(byId(id), tuple), _name).getField(0).getValue();
    }

    /** Delete all matching tuples; returns how many. */
    public int delete(SuperTuple template) throws TupleSpaceException {
        return ((Integer) command("Delete", template, _name).getField(0).getValue()).intValue();
    }

    public Tuple takeTupleById(TupleID id) throws TupleSpaceException {
        return (Tuple) command("TakeTupleById", byId(id), _name);
    }

    public void deleteTupleById(TupleID id) throws TupleSpaceException {
        command("DeleteTupleById", byId(id), _name);
    }

    /**
     * Have callback called for every command ("Write" or "Delete") on a tuple matching
     * template. With newThread each call runs on a thread of its own, so that it may use
     * TupleSpace itself. Returns the id of the registration (for "EventDeRegister").
     */
    public int eventRegister(String cmd, SuperTuple template, final Callback callback, boolean newThread)
        throws TupleSpaceException
    {
        int id = nextSequenceNumber();
        Callback cb = callback;
        if (newThread)
            cb = new Callback() {
                public boolean call(final String op, final String tsName, final int seq,
                                    final SuperTuple tuple, final boolean bad) {
                    new Thread("Callback-" + seq) {
                        public void run() {
                            callback.call(op, tsName, seq, tuple, bad);
                        }
                    }.start();
                    return false;
                }
            };
        tscmd(_local, _host).eventRegister(id, cb, cmd, _name, true);
        command("EventRegister", new Tuple(cmd, template, new Integer(id), new Field(TSResponse.class)), _name);
        return id;
    }

    /** Does the space exist on the server at host? */
    public static boolean exists(String name, String host) throws TupleSpaceException {
        SuperTuple r = tscmd(isLocalHost(host), host).command("TupleSpaceExists", new Tuple(name), "Galaxy", null);
        return ((Boolean) r.getField(0).getValue()).booleanValue();
    }

    /** Close all connections to servers; a TupleSpace used later connects again. */
    public static void cleanup() {
        TSCmdSocketImpl.cleanup();
        TSCmdLocalImpl.cleanup();
    }

    public static void setDebug(boolean on) {
        _DEBUG = on;
    }

    /** How often to try to connect to a server; 0 = until it answers. */
    public static void setConnectionTries(int tries) {
        _connectionTries = tries;
    }

    /** How many seconds one try to connect to a server may take. */
    public static void setConnectionWaitTime(int seconds) {
        _connectionWaitTime = seconds;
    }

    /** A space name is letters and digits only. */
    public static boolean isValidTSName(String name) {
        if (name == null || name.length() == 0)
            return false;
        for (int i = 0; i < name.length(); i++)
            if (!Character.isLetterOrDigit(name.charAt(i)))
                return false;
        return true;
    }

    /** Sequence numbers of requests and event registrations, never 0 or -1. */
    static synchronized int nextSequenceNumber() {
        if (++_seq <= 0)
            _seq = 1;
        return _seq;
    }

    private SuperTuple command(String cmd, SuperTuple arg, String space) throws TupleSpaceException {
        if (_DEBUG)
            Debug.out("TupleSpace: " + cmd + " " + space + "@" + _host + " " + arg);
        return tscmd(_local, _host).command(cmd, arg, space, null);
    }

    private static TSCmd tscmd(boolean local, String host) throws TupleSpaceException {
        TSCmd tscmd = null;
        if (local && TSServer.getRef() != null)
            tscmd = TSCmdLocalImpl.getRef(TSCmdSocketImpl.userName(), TSCmdSocketImpl.password());
        return tscmd != null ? tscmd : TSCmdSocketImpl.getRef(host, _DEFAULT_PORT);
    }

    private static Tuple byId(TupleID id) throws TupleSpaceException {
        Tuple t = new Tuple();
        t.setTupleID(id);
        return t;
    }

    private static boolean isLocalHost(String host) {
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || NetworkInterface.getByInetAddress(a) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
