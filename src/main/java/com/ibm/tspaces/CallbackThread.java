package com.ibm.tspaces;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the responses of one TSCmd and hands each to the Callback registered under its
 * sequence number: a Waiter for a command (removed after its response) or the Callback of
 * an event registration (kept). A response with sequence number -1 is a connection-level
 * error and goes to every waiter. The thread ends when getResponse() returns null; the
 * waiters still pending then get a communication error.
**/

public class CallbackThread extends Thread {

    private TSCmd _tscmd;
    private Hashtable _waiters = new Hashtable();

    /** What was registered under a sequence number. */
    private static class Entry {
        Callback cb;
        String cmd;
        String space;
        boolean persistent;
    }

    public CallbackThread(TSCmd tscmd) {
        super("CallbackThread");
        _tscmd = tscmd;
    }

    public void addWaiter(Integer seq, Callback cb, String cmd, SuperTuple tuple, String space,
                          boolean persistent, String clientID) {
        Entry e = new Entry();
        e.cb = cb;
        e.cmd = cmd;
        e.space = space;
        e.persistent = persistent;
        _waiters.put(seq, e);
    }

    public void removeWaiter(Integer seq) {
        _waiters.remove(seq);
    }

    public void run() {
        Tuple r;
        while ((r = _tscmd.getResponse()) != null) {
            try {
                String status = (String) r.getField(0).getValue();
                Integer seq = (Integer) r.getField(1).getValue();
                SuperTuple value = (SuperTuple) r.getField(2).getValue();
                boolean bad = status.equals("Exception");
                if (seq.intValue() == -1) {
                    failAll(value);
                    continue;
                }
                Entry e = (Entry) _waiters.get(seq);
                if (e == null) {
                    if (Debug.ON)
                        Debug.out("CallbackThread: no waiter for " + r);
                    continue;
                }
                if (!e.persistent)
                    _waiters.remove(seq);
                e.cb.call(e.cmd, e.space, seq.intValue(), value, bad);
            } catch (Exception x) {
                Debug.out(0, x);
            }
        }
        try {
            failAll(new Tuple(new TupleSpaceCommunicationException("Connection closed")));
        } catch (TupleSpaceException x) {
            Debug.out(0, x);
        }
    }

    /** Hand an error to every waiter; drop those that wait for one command. */
    private void failAll(SuperTuple error) {
        Vector seqs = new Vector();
        for (Enumeration en = _waiters.keys(); en.hasMoreElements();)
            seqs.addElement(en.nextElement());
        for (int i = 0; i < seqs.size(); i++) {
            Integer seq = (Integer) seqs.elementAt(i);
            Entry e = (Entry) _waiters.get(seq);
            if (e == null)
                continue;
            if (!e.persistent)
                _waiters.remove(seq);
            e.cb.call(e.cmd, e.space, seq.intValue(), error, true);
        }
    }
}
