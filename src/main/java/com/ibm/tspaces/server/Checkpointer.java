package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Makes one space persistent. In the server's checkpoint directory it keeps
 * <ul>
 * <li><code>NAME.log</code>: the committed operations, appended by logTransactionOperation; each
 * record is an int length and a serialized (Long seq, Integer transID, Tuple(op, tuple));</li>
 * <li><code>NAME.ckpt</code>: the checkpoint, written to a temporary file and renamed over the old
 * one: name, dbType, Long seq (the last log record it contains), Integer next tuple id, then
 * <code>db.dumpCtlInfo(out)</code>, <code>db.dumpTuples(out)</code> (each tuple with writeObject,
 * ended by null), then the ids of tuples inserted and the tuples deleted by transactions that
 * are still open (these are left out of, resp. put into, the checkpoint). After the rename the
 * log is truncated.</li>
 * </ul>
 * Recovery (<code>recover(db)</code>, called once when the space's database is built) reads the
 * checkpoint and replays the log records that came after it.
 */
public class Checkpointer implements Serializable {

    private static File _directory = new File("checkpoint");
    // the Galaxy's checkpointer: the server recovers the Galaxy after TS has built it
    private static Checkpointer _galaxy = null;

    private String _tsName;
    private long _seq = 0;
    private int _countCP = 0;
    private transient DataOutputStream _log = null;
    private transient boolean _recovered = false;

    public Checkpointer(String tsName) {
        _tsName = tsName;
        if (tsName.equals("Galaxy")) {
            _galaxy = this;
        }
    }

    static void recoverGalaxy(TSDB db) {
        _galaxy.recover(db);
    }

    /** Sets the directory of the checkpoint and log files (the server does this at start-up). */
    public static void setDirectory(File dir) {
        _directory = dir;
    }

    private File file(String ext) {
        return new File(_directory, _tsName + ext);
    }

    /**
     * Opens the log for appending. A space that was not recovered is new: the files of an
     * earlier (destroyed) space of its name are dropped.
     */
    public synchronized void startLogging() {
        try {
            boolean fresh = !_recovered && !_tsName.equals("Galaxy");
            if (fresh) {
                file(".ckpt").delete();
            }
            openLog(!fresh);
        } catch (IOException e) {
            Debug.out(0, "Checkpointer: cannot open log of " + _tsName, e);
        }
    }

    private void openLog(boolean append) throws IOException {
        if (_log != null) {
            _log.close();
        }
        _log = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(file(".log"), append)));
    }

    /** The number of operations logged since the last checkpoint. */
    public int getCountCP() {
        return _countCP;
    }

    /** Appends one committed operation to the log. */
    public synchronized void logTransactionOperation(int transID, Tuple logTuple, TSDB db)
            throws CheckpointException {
        if (logTuple == null) {
            return;
        }
        try {
            if (_log == null) {
                openLog(true);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new Long(++_seq));
            out.writeObject(new Integer(transID));
            out.writeObject(logTuple);
            out.close();
            _log.writeInt(bytes.size());
            bytes.writeTo(_log);
            _log.flush();
            _countCP++;
        } catch (IOException e) {
            throw new CheckpointException("LogFailed", _tsName, e.toString());
        }
    }

    /** Writes a checkpoint of the space and truncates the log. Called under the db's monitor. */
    public synchronized void checkpoint(TSDB db) throws CheckpointException {
        File tmp = file(".ckpt.tmp");
        try {
            Vector inserted = new Vector();
            Vector deleted = new Vector();
            openChanges(db, inserted, deleted);
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(tmp)));
            out.writeObject(_tsName);
            out.writeObject(db.getDBType());
            out.writeObject(new Long(_seq));
            out.writeObject(new Integer(db._uniqueID));
            db.dumpCtlInfo(out);
            db.dumpTuples(out);
            out.writeObject(inserted);
            out.writeObject(deleted);
            out.close();
            Files.move(tmp.toPath(), file(".ckpt").toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            openLog(false);
            _countCP = 0;
        } catch (IOException e) {
            throw new CheckpointException("CheckpointFailed", _tsName, e.toString());
        }
    }

    /**
     * Collects what the open (uncommitted) transactions did to this db: the ids of the tuples
     * they inserted and the tuples they deleted, from their undo records.
     */
    private static void openChanges(TSDB db, Vector inserted, Vector deleted) {
        TransactionManager tm = TSServer.getTransMgr();
        if (tm == null) {
            return;
        }
        Enumeration e = tm._tidUndoRecordsMap.keys();
        while (e.hasMoreElements()) {
            Object tid = e.nextElement();
            if ("Commitstate".equals(tm._tidStateMap.get(tid))) {
                continue;
            }
            Vector undo = (Vector) tm._tidUndoRecordsMap.get(tid);
            Object[] recs = (undo == null) ? new Object[0] : undo.toArray();
            for (int i = 0; i < recs.length; i++) {
                try {
                    Tuple rec = (Tuple) recs[i];
                    if (rec.getField(0).getValue() != db) {
                        continue;
                    }
                    SuperTuple t = (SuperTuple) rec.getField(2).getValue();
                    if (TSDB._LOG_DELETE.equals(rec.getField(1).getValue())) {
                        inserted.addElement(key(t));
                    } else {
                        deleted.addElement(t);
                    }
                } catch (Exception ex) {
                    Debug.out(0, "Checkpointer: bad undo record", ex);
                }
            }
        }
    }

    /**
     * Rebuilds the db from the checkpoint and the log. Runs once; errors are reported and end
     * the recovery (the space keeps what was read so far).
     */
    public synchronized void recover(TSDB db) {
        if (_recovered) {
            return;
        }
        _recovered = true;
        // tuple id -> tuple, the state being rebuilt, in id order
        TreeMap tuples = new TreeMap();
        int nextId = 1;
        int replayed = 0;
        try {
            File ckpt = file(".ckpt");
            if (ckpt.exists()) {
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(
                        new FileInputStream(ckpt)));
                try {
                    in.readObject(); // name
                    in.readObject(); // dbType
                    _seq = ((Long) in.readObject()).longValue();
                    nextId = ((Integer) in.readObject()).intValue();
                    db.readCtlInfo(in);
                    SuperTuple t;
                    while ((t = (SuperTuple) in.readObject()) != null) {
                        tuples.put(key(t), t);
                    }
                    Vector inserted = (Vector) in.readObject();
                    Vector deleted = (Vector) in.readObject();
                    for (int i = 0; i < inserted.size(); i++) {
                        tuples.remove(inserted.elementAt(i));
                    }
                    for (int i = 0; i < deleted.size(); i++) {
                        t = (SuperTuple) deleted.elementAt(i);
                        tuples.put(key(t), t);
                    }
                } finally {
                    in.close();
                }
            }
            File log = file(".log");
            if (log.exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(
                        new FileInputStream(log)));
                try {
                    while (true) {
                        byte[] b = new byte[in.readInt()];
                        in.readFully(b);
                        ObjectInputStream rec = new ObjectInputStream(new ByteArrayInputStream(b));
                        long seq = ((Long) rec.readObject()).longValue();
                        rec.readObject(); // transID
                        Tuple logTuple = (Tuple) rec.readObject();
                        if (seq <= _seq) {
                            continue;
                        }
                        _seq = seq;
                        replayed++;
                        String op = (String) logTuple.getField(0).getValue();
                        SuperTuple t = (SuperTuple) logTuple.getField(1).getValue();
                        if (TSDB._LOG_INSERT.equals(op)) {
                            nextId = Math.max(nextId, t.getTupleID().getUniqueID() + 1);
                            tuples.put(key(t), t);
                        } else {
                            tuples.remove(key(t));
                        }
                    }
                } catch (EOFException eof) {
                    // end of the log (or a record cut short by a crash)
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            Debug.out(0, "Checkpointer: recovery of " + _tsName + " failed", e);
        }
        try {
            for (Iterator i = tuples.values().iterator(); i.hasNext();) {
                SuperTuple t = (SuperTuple) i.next();
                nextId = Math.max(nextId, t.getTupleID().getUniqueID() + 1);
                db.redo(TSDB._LOG_INSERT, t);
            }
            db.setUniqueID(nextId);
            db.expire();
        } catch (Exception e) {
            Debug.out(0, "Checkpointer: redo of " + _tsName + " failed", e);
        }
        _countCP = replayed;
    }

    private static Integer key(SuperTuple t) {
        return new Integer(t.getTupleID().getUniqueID());
    }
}
