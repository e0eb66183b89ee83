package com.ibm.tspaces;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * TSCmd over a socket to a TupleSpace server. There is one connection per server host and
 * port, shared by all TupleSpace objects. Every request is
 * (sequence number, (space, command, tuple), clientID, transaction flag); the server answers
 * each with (status, sequence number, value), in any order, and a CallbackThread hands the
 * answers to the waiting callers. A connection-level error (sequence number -1) or a lost
 * connection fails every pending request and drops the connection; the next command opens a
 * new one.
**/

public class TSCmdSocketImpl implements TSCmd {

    private static Hashtable _connections = new Hashtable();
    private static int _clientCount = 0;

    private String _key;
    private Socket _socket;
    private ObjectOutputStream _out;
    private ObjectInputStream _in;
    private CallbackThread _callback;
    private boolean _dead = false;

    /**
     * The connection to host:port, opened if there is none. Tries as often as
     * TupleSpace.setConnectionTries says, a second apart.
     */
    public static synchronized TSCmdSocketImpl getRef(String host, int port)
        throws TupleSpaceCommunicationException
    {
        String key = host + ":" + port;
        TSCmdSocketImpl c = (TSCmdSocketImpl) _connections.get(key);
        if (c == null) {
            c = new TSCmdSocketImpl(host, port, key);
            _connections.put(key, c);
        }
        return c;
    }

    private TSCmdSocketImpl(String host, int port, String key) throws TupleSpaceCommunicationException {
        _key = key;
        Tuple credentials;
        try {
            credentials = new Tuple(userName(), password());
        } catch (TupleSpaceException e) {
            throw new TupleSpaceCommunicationException(e.getMessage());
        }
        for (int tries = 1;; tries++) {
            try {
                _socket = new Socket();
                _socket.connect(new InetSocketAddress(host, port), TupleSpace._connectionWaitTime * 1000);
                _socket.setTcpNoDelay(true);
                _socket.setSoTimeout(TupleSpace._connectionWaitTime * 1000);
                _out = new ObjectOutputStream(new BufferedOutputStream(_socket.getOutputStream()));
                _out.flush();
                _in = new ObjectInputStream(new BufferedInputStream(_socket.getInputStream()));
                // what ac.AuthChecker reads first; no answer comes unless it is refused
                _out.writeObject(credentials);
                _out.flush();
                _socket.setSoTimeout(0);
                break;
            } catch (IOException e) {
                close();
                Debug.out("TSCmdSocketImpl: try " + tries + " to connect to " + key + ": " + e);
                if (TupleSpace._connectionTries > 0 && tries >= TupleSpace._connectionTries)
                    throw new TupleSpaceCommunicationException("Unable to connect to " + key + ": " + e.getMessage());
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException x) {
                    throw new TupleSpaceCommunicationException("Interrupted connecting to " + key);
                }
            }
        }
        _dead = false;
        _callback = new CallbackThread(this);
        _callback.setName("CallbackThread " + key);
        _callback.setDaemon(true);
        _callback.start();
    }

    /** Send a command and wait for its answer; an interrupt returns null. */
    public SuperTuple command(String command, SuperTuple tuple, String spaceName, Transaction trans)
        throws TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
    {
        Waiter waiter = new Waiter();
        send(spaceName, command, tuple, waiter, getClientID(trans), getTransStatus(trans));
        waiter.waitFor(0);
        SuperTuple rtuple = waiter.tuple();
        if (waiter.isException()) {
            Object e;
            try {
                e = rtuple.getField(0).getValue();
            } catch (TupleSpaceException x) {
                throw new TupleSpaceClientException(x.getMessage());
            }
            if (e instanceof TupleSpaceCommunicationException)
                throw (TupleSpaceCommunicationException) e;
            if (e instanceof TupleSpaceServerException)
                throw (TupleSpaceServerException) e;
            throw new TupleSpaceServerException(((Throwable) e).getMessage());
        }
        return rtuple;
    }

    private void send(String spaceName, String command, SuperTuple tuple, Callback callback, String clientID, int status)
        throws TupleSpaceCommunicationException, TupleSpaceClientException
    {
        Integer seq = new Integer(TupleSpace.nextSequenceNumber());
        Tuple request;
        try {
            request = new Tuple(seq, new Tuple(spaceName, command, tuple), clientID, new Integer(status));
        } catch (TupleSpaceException e) {
            throw new TupleSpaceClientException(e.getMessage());
        }
        _callback.addWaiter(seq, callback, command, tuple, spaceName, false, clientID);
        try {
            synchronized (this) {
                if (_dead)
                    throw new IOException("connection closed");
                _out.writeObject(request);
                // the caller may change and send the same tuple again
                _out.reset();
                _out.flush();
            }
        } catch (IOException e) {
            _callback.removeWaiter(seq);
            close();
            throw new TupleSpaceCommunicationException("Send to " + _key + " failed: " + e.getMessage());
        }
    }

    public void eventRegister(int waiterId, Callback eventHandler, String command, String space_name, boolean persistent) {
        _callback.addWaiter(new Integer(waiterId), eventHandler, command, null, space_name, persistent, null);
    }

    /**
     * The next answer of the server; null once the connection is gone. After an answer with
     * sequence number -1 the connection is closed.
     */
    public Tuple getResponse() {
        try {
            if (_dead)
                return null;
            Tuple r = (Tuple) _in.readObject();
            if (((Integer) r.getField(1).getValue()).intValue() == -1)
                close();
            return r;
        } catch (Exception e) {
            if (!_dead)
                Debug.out("TSCmdSocketImpl: connection to " + _key + " lost: " + e);
            close();
            return null;
        }
    }

    /** Close the connection; pending commands fail. */
    public void close() {
        synchronized (TSCmdSocketImpl.class) {
            if (_connections.get(_key) == this)
                _connections.remove(_key);
        }
        _dead = true;
        try {
            _socket.close();
        } catch (IOException e) {
        }
    }

    /** Close every connection. */
    public static synchronized void cleanup() {
        for (Enumeration e = _connections.elements(); e.hasMoreElements();)
            ((TSCmdSocketImpl) e.nextElement()).close();
        _connections.clear();
    }

    /** Commands of a transaction share its id; any other command gets an id of its own. */
    static String getClientID(Transaction trans) {
        return trans != null ? trans._clientID : newClientID();
    }

    /** The first command of a transaction opens it; a command without one stands alone. */
    static int getTransStatus(Transaction trans) {
        if (trans == null)
            return TupleSpace._STAND_ALONE_CMD;
        synchronized (trans) {
            if (trans._started)
                return TupleSpace._NORMAL_CMD;
            trans._started = true;
            return TupleSpace._FIRST_CMD;
        }
    }

    static synchronized String newClientID() {
        return "C" + (++_clientCount);
    }

    /** The user a client logs in as: the setting tspaces.user, else the JVM's user. */
    static String userName() {
        return System.getProperty("tspaces.user", System.getProperty("user.name"));
    }

    /** The password of that user: the setting tspaces.password, else empty. */
    static String password() {
        return System.getProperty("tspaces.password", "");
    }
}
