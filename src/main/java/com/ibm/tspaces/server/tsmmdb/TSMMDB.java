package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Query;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.CheckpointException;
import com.ibm.tspaces.server.Checkpointer;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSDBException;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.xtuples.TSXQuery;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The in-memory database of a space. Tuples sit in partitions of 4096 slots, addressed by
 * MMTupleID; T-tree indexes are kept on the structure name, the timestamp and every field name.
 * Templates and queries become TSQuery objects, which lock what they return through the
 * LockManager under the client's transaction.
 */
public class TSMMDB extends TSDB {

  int _partCount = 0;
  Object[] _partTable = new Object[4];
  transient IndexManager _indexManager = new IndexManager();

  /** TupleID.getID() to MMTupleID */
  private Hashtable _tidMap = new Hashtable();
  /** TupleID.getID() to the transID that inserted the tuple (while it holds its write lock) */
  private Hashtable _writers = new Hashtable();
  private int _nextPart = 0;
  private int _nextOffset = 0;

  public TSMMDB(String tsName, Checkpointer cp, ConfigTuple ct) {
    super(tsName, cp);
    try {
      createIndex("Structure Index", false);
      createIndex("TimeStamp Index", false);
    } catch (TupleSpaceException e) {
      throw new Error(e.getMessage());
    }
  }

  public String getDBType() {
    return "MMDB";
  }

  /*** storage ***/

  public SuperTuple fetchTuple(MMTupleID id) {
    return ((Partition) _partTable[id._partitionNumber]).fetchTuple(id);
  }

  public MMTupleID getMMTupleID(TupleID tid) {
    return tid == null ? null : (MMTupleID) _tidMap.get(tid.getID());
  }

  /**
   * A free slot: the search moves forward from the last slot taken; at the end of the last
   * partition it starts again from the front while at most half of the slots are used, else a
   * partition is added.
   */
  private MMTupleID allocate() {
    boolean wrapped = false;
    while (true) {
      if (_nextPart >= _partCount) {
        if (!wrapped && _tupleCount * 2 < _partCount * Partition._SIZE) {
          _nextPart = 0;
          wrapped = true;
        } else {
          if (_partCount == _partTable.length) {
            Object[] t = new Object[_partCount * 2];
            System.arraycopy(_partTable, 0, t, 0, _partCount);
            _partTable = t;
          }
          _partTable[_partCount++] = new Partition();
        }
        _nextOffset = 0;
      }
      Partition p = (Partition) _partTable[_nextPart];
      for (; p._count < Partition._SIZE && _nextOffset < Partition._SIZE; _nextOffset++) {
        if (p._slots[_nextOffset] == null)
          return new MMTupleID(_nextPart, _nextOffset++);
      }
      _nextPart++;
      _nextOffset = 0;
    }
  }

  /** Every stored tuple with its location, expired ones included. */
  private Vector allTuples() {
    Vector v = new Vector();
    for (int i = 0; i < _partCount; i++) {
      Partition p = (Partition) _partTable[i];
      for (int j = 0; j < Partition._SIZE && p._count > 0; j++) {
        if (p._slots[j] != null)
          v.addElement(new ResultTuple(new MMTupleID(i, j), p._slots[j]));
      }
    }
    return v;
  }

  protected synchronized void insertIntoStoreAndIndex(String clientID, SuperTuple t)
      throws TSDBException, LMAbortedException {
    try {
      // a field name seen for the first time gets its index (built from the tuples stored so far)
      for (int i = 0; i < t.numberOfFields(); i++) {
        String name = t.getField(i).getName();
        if (name != null && _indexManager.getIndex(name) == null)
          createIndex(name, false);
      }
    } catch (TupleSpaceException e) {
      throw new TSMMDBException(e.getMessage());
    }
    MMTupleID id = allocate();
    ((Partition) _partTable[id._partitionNumber]).store(id._offset, t);
    try {
      for (Enumeration e = _indexManager._indexes.elements(); e.hasMoreElements(); ) {
        Object o = e.nextElement();
        if (o instanceof TTreeRoot && indexed((TTreeRoot) o, t))
          ((TTreeRoot) o).tTreeInsert(id);
      }
    } catch (TupleSpaceException e) {
      indexRemove(id, t);
      ((Partition) _partTable[id._partitionNumber]).remove(id._offset);
      throw new TSMMDBException(e.getMessage());
    }
    _tidMap.put(t.getTupleID().getID(), id);
    _tupleCount++;
    int tid = transID(clientID);
    if (locking(tid))
      _writers.put(t.getTupleID().getID(), new Integer(tid));
    lockTuple(clientID, t.getTupleID(), LockManager._W_MODE);
  }

  /** Whether the tuple has a key in the index: a named-field index holds only tuples with the field. */
  private static boolean indexed(TTreeRoot index, SuperTuple t) {
    return index._keySpec.getKeyValue(t) != null;
  }

  private void indexRemove(MMTupleID id, SuperTuple t) {
    for (Enumeration e = _indexManager._indexes.elements(); e.hasMoreElements(); ) {
      Object o = e.nextElement();
      if (o instanceof TTreeRoot && indexed((TTreeRoot) o, t)) {
        try {
          ((TTreeRoot) o).tTreeDelete(id);
        } catch (TupleSpaceException ex) {
          // not in this index
        }
      }
    }
  }

  /**
   * Removes a stored tuple, with the undo and log records of a delete.
   */
  private void removeTuple(String clientID, MMTupleID id, SuperTuple t)
      throws TSDBException, LMAbortedException {
    indexRemove(id, t);
    ((Partition) _partTable[id._partitionNumber]).remove(id._offset);
    _tidMap.remove(t.getTupleID().getID());
    _writers.remove(t.getTupleID().getID());
    _tupleCount--;
    if (t.getFieldType() != 0)
      handleFieldTypes(clientID, t, _SPECIAL_DELETE);
    TSServer.getTransMgr().writeUndoRecord(clientID, this, _LOG_INSERT, t);
    TSServer.getTransMgr().writeLogRecord(clientID, this, _LOG_DELETE, t);
  }

  /** Removes a query result unless its tuple has left the slot meanwhile. */
  private boolean remove(String clientID, ResultTuple rt) throws TSDBException, LMAbortedException {
    if (fetchTuple(rt._tupleID) != rt._value)
      return false;
    removeTuple(clientID, rt._tupleID, rt._value);
    return true;
  }

  /*** indexes ***/

  /** Keys of any class: KeySpec compares them by their own classes. */
  private void createIndex(String name, boolean unique) throws TupleSpaceException {
    TTreeRoot index = new TTreeRoot(Object.class, name, this, unique);
    index._indexName = name;
    Vector all = allTuples();
    for (int i = 0; i < all.size(); i++) {
      ResultTuple rt = (ResultTuple) all.elementAt(i);
      if (indexed(index, rt._value))
        index.tTreeInsert(rt._tupleID);
    }
    _indexManager.putIndex(name, index);
  }

  /**
   * IndexCreate: (name, key class, ConfigTuple options, Boolean unique); the key class is not
   * needed here. The option "NoIndex" keeps the name from being indexed. Returns the index status.
   */
  public synchronized Tuple indexCreate(String clientID, SuperTuple arg)
      throws TSDBException, LMAbortedException {
    try {
      int n = arg.numberOfFields();
      String name = (String) arg.getField(0).getValue();
      ConfigTuple opts = n > 2 ? (ConfigTuple) arg.getField(2).getValue() : null;
      if (opts != null && opts.getOptionBoolean("NoIndex", false)) {
        _indexManager.putIndex(name, IndexManager._NO_INDEX);
        return new Tuple(name);
      }
      createIndex(name, n > 3 && Boolean.TRUE.equals(arg.getField(3).getValue()));
      return indexStatus(clientID, new Tuple(name));
    } catch (TSDBException e) {
      throw e;
    } catch (TupleSpaceException e) {
      throw new TSMMDBException(e.getMessage());
    }
  }

  /**
   * IndexStatus: one (name, item count) tuple per index, or only for the index
   * named in field 0.
   */
  public synchronized Tuple indexStatus(String clientID, SuperTuple arg)
      throws TSDBException, LMAbortedException {
    try {
      String name = arg != null && arg.numberOfFields() > 0 ? (String) arg.getField(0).getValue() : null;
      Tuple result = new Tuple();
      for (Enumeration e = _indexManager._indexes.keys(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        Object o = _indexManager.getIndex(key);
        if ((name == null || name.equals(key)) && o instanceof TTreeRoot)
          result.add(new Tuple(key, new Integer(((TTreeRoot) o)._itemCount)));
      }
      if (name != null && result.numberOfFields() == 0)
        throw new TSMMDBIndexException("Index not found : " + name);
      return result;
    } catch (TSDBException e) {
      throw e;
    } catch (TupleSpaceException e) {
      throw new TSMMDBException(e.getMessage());
    }
  }

  /** IndexDestroy: drops the index named in field 0. */
  public synchronized void indexDestroy(String clientID, SuperTuple arg)
      throws TSDBException, LMAbortedException {
    try {
      String name = (String) arg.getField(0).getValue();
      if (_indexManager.removeIndex(name) == null)
        throw new TSMMDBIndexException("Index not found : " + name);
    } catch (TSDBException e) {
      throw e;
    } catch (TupleSpaceException e) {
      throw new TSMMDBException(e.getMessage());
    }
  }

  /*** locks ***/

  private static int transID(String clientID) {
    TransactionManager tm = TSServer.getTransMgr();
    return tm == null ? -1 : tm.getTransID(clientID);
  }

  /**
   * Clients without a transaction of their own (null, "-1", unknown, the checkpointer) take no
   * locks: nothing would ever release them.
   */
  private static boolean locking(int transID) {
    return transID > TransactionManager._CHECKPOINTMGR_TID && TSServer.getLockMgr() != null;
  }

  public void lock(String clientID, String space, int mode) throws LMAbortedException {
    int tid = transID(clientID);
    if (locking(tid))
      TSServer.getLockMgr().lockSpace(this, tid, space, mode, LockManager._DEFAULT_TIMEOUT);
  }

  private void lockTuple(String clientID, TupleID id, int mode) throws LMAbortedException {
    int tid = transID(clientID);
    if (locking(tid))
      TSServer.getLockMgr().lockTuple(this, tid, _tsName, id, mode, LockManager._DEFAULT_TIMEOUT);
  }

  /**
   * Locks the tuple at id (waiting while another transaction holds it). False when there is no
   * tuple there, or it was removed while this waited.
   */
  public boolean lock(String clientID, String space, MMTupleID id, int mode)
      throws LMAbortedException {
    SuperTuple t = fetchTuple(id);
    if (t == null)
      return false;
    lockTuple(clientID, t.getTupleID(), mode);
    // holding the lock, the tuple's writer (if another transaction) has ended
    Integer w = (Integer) _writers.get(t.getTupleID().getID());
    if (w != null && w.intValue() != transID(clientID))
      _writers.remove(t.getTupleID().getID());
    return fetchTuple(id) == t;
  }

  public int testlock(String space, TupleID tid) {
    LockManager lm = TSServer.getLockMgr();
    return lm == null ? LockManager._UNLOCKED_MODE : lm.testLock(this, space, tid);
  }

  public void unlock(String clientID, String space) {
    int tid = transID(clientID);
    if (locking(tid))
      TSServer.getLockMgr().unlockSpace(this, tid, space);
  }

  public int getTransactionLockmode(String space, TupleID tid, String clientID) {
    LockManager lm = TSServer.getLockMgr();
    return lm == null ? LockManager._NO_LOCK : lm.getTransactionLockmode(this, space, tid, transID(clientID));
  }

  public void verifyTransaction(String clientID) throws LMAbortedException {
    if (clientID == null)
      return;
    TransactionManager tm = TSServer.getTransMgr();
    int tid = tm.getTransID(clientID);
    if (tid == -1 || !tm.isValidTransaction(tid))
      throw new LMAbortedException("Transaction of " + clientID + " was aborted");
  }

  /*** queries ***/

  /**
   * The TSQuery for a template: a query object in field 0 (IndexQuery, AndQuery, XMLQuery), else
   * a template match.
   */
  private TSQuery makeQuery(SuperTuple q, boolean single) throws TSDBException {
    Object o = null;
    try {
      if (q.numberOfFields() > 0)
        o = q.getField(0).getValue();
    } catch (TupleSpaceException e) {
      throw new TSMMDBException(e.getMessage());
    }
    if (o instanceof Query)
      return toTSQuery((Query) o, single);
    return new TSMatchQuery(q, single);
  }

  private TSQuery toTSQuery(Query o, boolean single) throws TSDBException {
    if (o instanceof IndexQuery) {
      IndexQuery iq = (IndexQuery) o;
      if (_indexManager.getIndex(iq.getIndexName()) == null) {
        try {
          createIndex(iq.getIndexName(), false);
        } catch (TupleSpaceException e) {
          throw new TSMMDBException(e.getMessage());
        }
      }
      TSIndexQuery tq = new TSIndexQuery(iq.getIndexName(), iq.getValue());
      tq._single = single;
      return tq;
    }
    if (o instanceof AndQuery) {
      AndQuery aq = (AndQuery) o;
      return new QueryPlan(toTSQuery(aq.getLhs(), false), toTSQuery(aq.getRhs(), false), single);
    }
    return new TSXQuery((XMLQuery) o, single);
  }

  /**
   * Whether the client may see the tuple: not expired, and not written by another transaction
   * that still holds its write lock. (Single results have their tuple locked, so waited for.)
   */
  private boolean visible(String clientID, SuperTuple t) {
    if (t.isExpired())
      return false;
    Integer w = (Integer) _writers.get(t.getTupleID().getID());
    return w == null || w.intValue() == transID(clientID)
        || !TSServer.getTransMgr().isValidTransaction(w.intValue())
        || testlock(_tsName, t.getTupleID()) != LockManager._W_MODE;
  }

  /**
   * Runs a template or query for the client; expired and uncommitted tuples are left out.
   */
  private Vector run(String clientID, SuperTuple q, boolean single, int lockMode)
      throws TSDBException, LMAbortedException {
    TSQuery tq = makeQuery(q, single);
    tq.config(this, clientID, lockMode);
    Vector v = tq.apply();
    Vector result = new Vector();
    for (int i = 0; v != null && i < v.size(); i++) {
      ResultTuple rt = (ResultTuple) v.elementAt(i);
      if (visible(clientID, rt.getValue())) {
        result.addElement(rt);
        if (single)
          break;
      }
    }
    return result;
  }

  public synchronized SuperTuple getQuery(SuperTuple q) throws TSDBException {
    TSQuery tq = makeQuery(q, false);
    if (tq instanceof TSMatchQuery)
      return q;
    tq.config(this, TransactionManager._IGNORE_CLIENTID, LockManager._R_MODE);
    try {
      return new Tuple(tq);
    } catch (TupleSpaceException e) {
      throw new TSMMDBException(e.getMessage());
    }
  }

  private static Tuple values(Vector v) throws TSDBException {
    Tuple t = new Tuple();
    try {
      for (int i = 0; i < v.size(); i++)
        t.add(((ResultTuple) v.elementAt(i)).getValue());
    } catch (TupleSpaceException e) {
      throw new TSMMDBException(e.getMessage());
    }
    return t;
  }

  public synchronized SuperTuple findTuple(String clientID, SuperTuple q)
      throws TSDBException, LMAbortedException {
    Vector v = run(clientID, q, true, LockManager._R_MODE);
    return v.isEmpty() ? null : ((ResultTuple) v.firstElement()).getValue();
  }

  public synchronized SuperTuple findAndDeleteTuple(String clientID, SuperTuple q)
      throws TSDBException, LMAbortedException {
    Vector v = run(clientID, q, true, LockManager._W_MODE);
    if (v.isEmpty() || !remove(clientID, (ResultTuple) v.firstElement()))
      return null;
    return ((ResultTuple) v.firstElement()).getValue();
  }

  public synchronized Tuple scanTuple(String clientID, SuperTuple q)
      throws TSDBException, LMAbortedException {
    return values(run(clientID, q, false, LockManager._R_MODE));
  }

  public synchronized Tuple consumingScanTuple(String clientID, SuperTuple q)
      throws TSDBException, LMAbortedException {
    Vector v = run(clientID, q, false, LockManager._W_MODE);
    Vector removed = new Vector();
    for (int i = 0; i < v.size(); i++) {
      if (remove(clientID, (ResultTuple) v.elementAt(i)))
        removed.addElement(v.elementAt(i));
    }
    return values(removed);
  }

  public synchronized int countTuple(String clientID, SuperTuple q)
      throws TSDBException, LMAbortedException {
    return run(clientID, q, false, LockManager._R_MODE).size();
  }

  public synchronized int deleteTuples(String clientID, SuperTuple q)
      throws TSDBException, LMAbortedException {
    return consumingScanTuple(clientID, q).numberOfFields();
  }

  public synchronized Tuple scanAllTuple(String clientID)
      throws TSDBException, LMAbortedException {
    lock(clientID, _tsName, LockManager._R_MODE);
    Vector v = allTuples();
    for (int i = v.size() - 1; i >= 0; i--) {
      if (!visible(clientID, ((ResultTuple) v.elementAt(i)).getValue()))
        v.removeElementAt(i);
    }
    return values(v);
  }

  public synchronized int deleteAll(String clientID) throws TSDBException, LMAbortedException {
    lock(clientID, _tsName, LockManager._W_MODE);
    Vector v = allTuples();
    int n = 0;
    for (int i = 0; i < v.size(); i++) {
      ResultTuple rt = (ResultTuple) v.elementAt(i);
      if (visible(clientID, rt.getValue()) && remove(clientID, rt))
        n++;
    }
    return n;
  }

  public synchronized SuperTuple fetchTupleById(String clientID, TupleID tid)
      throws TSDBException, LMAbortedException {
    MMTupleID id = getMMTupleID(tid);
    if (id == null)
      return null;
    lock(clientID, _tsName, LockManager._IR_MODE);
    SuperTuple t = fetchTuple(id);
    if (!lock(clientID, _tsName, id, LockManager._R_MODE) || t.isExpired())
      return null;
    return t;
  }

  public synchronized void deleteTupleById(String clientID, TupleID tid)
      throws TSDBException, LMAbortedException {
    MMTupleID id = getMMTupleID(tid);
    if (id != null) {
      lock(clientID, _tsName, LockManager._IW_MODE);
      SuperTuple t = fetchTuple(id);
      if (lock(clientID, _tsName, id, LockManager._W_MODE)) {
        removeTuple(clientID, id, t);
        return;
      }
    }
    throw new TSMMDBException("Tuple not found: " + (tid == null ? null : tid.getID()));
  }

  /**
   * Deletes the stored tuple with the same tuple id, or else one equal to q.
   */
  public synchronized void deleteExactTuple(String clientID, SuperTuple q)
      throws TSDBException, LMAbortedException {
    if (getMMTupleID(q.getTupleID()) != null) {
      deleteTupleById(clientID, q.getTupleID());
      return;
    }
    Vector v = allTuples();
    for (int i = 0; i < v.size(); i++) {
      ResultTuple rt = (ResultTuple) v.elementAt(i);
      if (rt.getValue().equals(q)) {
        deleteTupleById(clientID, rt.getValue().getTupleID());
        return;
      }
    }
    throw new TSMMDBException("Tuple not found: " + q);
  }

  /**
   * Drops the tuples whose expiry has passed (as client "Expire", so nothing is logged).
   */
  protected synchronized void expire() {
    Vector v = allTuples();
    int left = 0;
    for (int i = 0; i < v.size(); i++) {
      ResultTuple rt = (ResultTuple) v.elementAt(i);
      if (rt.getValue().isExpired()) {
        try {
          remove(TransactionManager._EXPIREMGR_CLIENTID, rt);
        } catch (TupleSpaceException e) {
          left++;
        }
      } else if (rt.getValue().getExpire() > 0) {
        left++;
      }
    }
    _expireCount = left;
  }

  /*** checkpoint ***/

  /**
   * Writes every live tuple with writeObject and a null after the last.
   */
  protected synchronized void dumpTuples(ObjectOutputStream out) throws CheckpointException {
    expire();
    try {
      Vector v = allTuples();
      for (int i = 0; i < v.size(); i++)
        out.writeObject(((ResultTuple) v.elementAt(i)).getValue());
      out.writeObject(null);
    } catch (IOException e) {
      throw new CheckpointException(e.getMessage());
    }
  }
}
