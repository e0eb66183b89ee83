/*
 * Parses a slash-separated path string into a stack of SubPath steps and runs it through
 * XQueryImpl against a TSMMDB. config must be called before apply or size, both of which throw
 * while _db is null. apply locks the space, or in single mode an individual tuple, and pairs each
 * matched tuple with its MMTupleID. satisfiedBy handles tuples whose fields after the first are
 * XMLTuples: it exposes them through getTupleSet and getOrigTuple, runs the same query over them
 * and writes the first match back into field 0.
 */
package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.query.XMLQuery;
import com.ibm.tspaces.server.tsmmdb.MMTupleID;
import com.ibm.tspaces.server.tsmmdb.ResultTuple;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.tsmmdb.TSMMDBException;
import com.ibm.tspaces.server.tsmmdb.TSQuery;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class TSXQuery implements TSQuery {

  TSMMDB _db = null;
  String _clientID = null;
  private boolean anchored = false;
  private Stack path;
  /**
   * Only the last failed step is kept. apply throws its message and satisfiedBy returns false, so
   * a bad path never runs.
   */
  private XTupleException badStep = null;  // a path step that did not parse
  private Tuple tupleSet = null;
  private SuperTuple _origTuple = null;
  int _lockMode;
  boolean _single = false;

  public TSXQuery(XMLQuery xmlquery) {
    this(xmlquery.getQuery(), false);
  }

  public TSXQuery(XMLQuery xmlquery, boolean single) {
    this(xmlquery.getQuery(), single);
  }

  public TSXQuery(String xquerystring) {
    this(xquerystring, false);
  }

  public TSXQuery(String xquerystring, boolean single) {
    _single = single;
    if (xquerystring == null) {
      path = new Stack();
      return;
    }
    // Delimiters are returned as tokens so that "//" can be told apart from "/". For "/a//b" the
    // tokens are "/", "a", "/", "/", "b". That sets anchored and pushes SubPath("a"),
    // SubPath(true) and SubPath("b").
    StringTokenizer st = new StringTokenizer(xquerystring, "/", true);
    path = new Stack();
    String pathnode = null;
    boolean nextDelimit = false;

    if (st.hasMoreTokens()) {
      pathnode = st.nextToken();

      /* check the starting case */
      if (pathnode.equals("/")) {
        anchored = true;
      } else {
        try {
          path.push(new SubPath(pathnode));
        } catch (XTupleException xte) {
          Debug.out(0,xte);
          badStep = xte;
        }
        nextDelimit = true;
      }
      /* process the remaining tokens */
      while (st.hasMoreTokens()) {
        pathnode = st.nextToken();
        // nextDelimit is true right after a step, and the "/" that follows is just consumed. A "/"
        // seen while nextDelimit is false is a second slash and pushes SubPath(true).
        if (!nextDelimit) {
          if (pathnode.equals("/")) {
            path.push(new SubPath(true));
            nextDelimit = false;
          } else {
            try {
              path.push(new SubPath(pathnode));
            } catch (XTupleException xte) {
              Debug.out(0,xte);
              badStep = xte;
            }
            nextDelimit = true;
          }
        } else {
          nextDelimit = false;
        }
      }
    }
  }

  /**
   * returns a vector of ResultTuples, each pairing a MMTupleID
   * with the matching XMLTuple
   */
  public Vector apply() throws TSMMDBException, LMAbortedException {
    Vector temp;
    boolean setIntention = false;
    int originalLockmode = 0;
    if (_db == null) {
      throw new TSMMDBException("Query not configured");
    }
    if (badStep != null) {
      throw new TSMMDBException(badStep.getMessage());
    }
    XQueryImpl xqImpl = new XQueryImpl(_db, _clientID);
    temp = null;
    // The transaction lock mode is not read for the client ID "-1".
    if (!"-1".equals(_clientID)) {
      originalLockmode = _db.getTransactionLockmode(_db.getSpace(), null, _clientID);
    }
    // Holding the db monitor keeps the lock, query and tuple-lock steps of one query from
    // interleaving with other code that synchronizes on the same db.
    synchronized(_db) {

      // Non-single queries lock the whole space in _lockMode before reading. Single queries lock
      // per tuple further down.
      if (!_single) {
        _db.lock(_clientID, _db.getSpace(), _lockMode);
      }
      try {
        temp = xqImpl.processQuery(this);
      } catch (XTupleException e) {
        Debug.out(e);
        throw new TSMMDBException(e.getMessage());
      }
      if (temp != null) {
        Enumeration tupleE = temp.elements();
        Vector result = new Vector();
        while (tupleE.hasMoreElements()) {
          Tuple t = (Tuple)tupleE.nextElement();
          TupleID tid = t.getTupleID();
          if (tid == null) {
            Debug.out(0,"TSXQuery.apply(): Vector:"+temp);
            Debug.out(0,"Failure with Tuple: "+t);
            throw new TSMMDBException("Query failure");
          }
          MMTupleID mmtid = _db.getMMTupleID(tid);
          // In single mode, candidates are tried in order. Each gets an intention lock on the
          // space first (IR for read mode, IW for anything else), is refetched to confirm it still
          // exists, and is returned alone as soon as its tuple lock is granted.
          if (_single) {
            // lock the space with an intention mode before locking the tuple
            if (_lockMode == LockManager._R_MODE) {
              _db.lock(_clientID, _db.getSpace(), LockManager._IR_MODE);
            } else {
              _db.lock(_clientID, _db.getSpace(), LockManager._IW_MODE);
            }
            setIntention = true;
            SuperTuple exists = _db.fetchTuple(mmtid);
            if (exists != null) {
              boolean ok = _db.lock(_clientID, _db.getSpace(), mmtid, _lockMode);
              if (ok) {
                result.addElement(new ResultTuple(mmtid, t));
                return result;
              }
            }
          } else {
            result.addElement(new ResultTuple(mmtid, t));
          }
        }
        // Matches that existed but could not be locked yield null here. A null from processQuery
        // falls through and yields an empty Vector instead.
        if (result.size() == 0) {
          return null;
        }
        return result;
      }
    }
    return new Vector();
  }



  public void config(TSMMDB db, String clientID, int lockMode)
    throws TSMMDBException {
    _db = db;
    _clientID = clientID;
    _lockMode = lockMode;
  }

  public SuperTuple getOrigTuple() {
    return _origTuple;
  }

  public Stack getPath() {
    // A clone is returned so that callers, such as main, can pop steps without emptying this
    // query's path.
    return (Stack)path.clone();
  }


  public Tuple getTupleSet() {
    return tupleSet;
  }

  public boolean isAnchored() {
    return anchored;
  }

  public static void main(String argv[]) {
    if (argv.length < 1) {
      System.err.println("Usage: java com.ibm.tspaces.xtuples.TSXQuery StringQuery");
      return;
    }
    TSXQuery xq = new TSXQuery(argv[0]);
    Stack s = xq.getPath();
    while (!s.empty()) {
      // Stack.pop goes from the top, so the steps print last to first.
      System.out.println("Token: >"+((SubPath)s.pop()).toString()+"<");
    }
  }

  /**
   * implements the satisfiedBy method for TSQuery.
   *
   * @param rt a tuple to be tested
   * @returns true if this query will return a result from the given input
   */
  public boolean satisfiedBy(ResultTuple rt) throws TSMMDBException{
    Vector result = null;

    Tuple set = (Tuple)rt.getValue();
    if (badStep != null) {
      return false;  // a path that did not parse matches nothing
    }
    try {
      /* a second order tuple */
      if ((set.numberOfFields() > 1) &&
          (set.getField(1).getValue() instanceof XMLTuple)) {
        Tuple xmlset = new Tuple();
        Enumeration e = set.fields();
        // Field 0 is kept as the original tuple. Every later field is gathered into xmlset, which
        // processQuery can then reach through getTupleSet.
        Field first = (Field)e.nextElement();
        _origTuple = (SuperTuple)first.getValue();
        while (e.hasMoreElements()) {
          xmlset.add((SuperTuple)((Field)e.nextElement()).getValue());
        }
        setTupleSet(xmlset);
        try {
          XQueryImpl xqImpl = new XQueryImpl(_db, _clientID);
          Vector temp = null;
          try {
            temp = xqImpl.processQuery(this);
          } catch (XTupleException xe) {
            Debug.out(xe);
          }
          if (temp == null) {
            result = new Vector();
          } else {
            Enumeration tupleE = temp.elements();
            result = new Vector();
            while (tupleE.hasMoreElements()) {
              Tuple t = (Tuple)tupleE.nextElement();
              TupleID tid = t.getTupleID();
              if (tid == null) {
                Debug.out(0,"TSXQuery.apply(): Vector:"+temp);
                Debug.out(0,"Failure with Tuple: "+t);
            throw new TSMMDBException("Query failure");
              }
              MMTupleID mmtid = _db.getMMTupleID(tid);
              if (_single) {
                result.addElement(new ResultTuple(mmtid, t));
                break;
              } else {
                result.addElement(new ResultTuple(mmtid, t));
              }
            }
          }
        } catch(Exception ae) {
          Debug.out(ae);
        }
      }
      if ((result == null) || (result.size() == 0)) {
        return false;
      } else {
        // may not want this
        ResultTuple rtup = (ResultTuple)result.firstElement();
        // On success, the caller's tuple is changed: field 0 is replaced by the first matching
        // tuple.
        set.getField(0).setValue((Tuple)rtup.getValue());
        return true;
      }
    } catch (TupleSpaceException tse) {
      Debug.out(tse);
      return false;
    }
  }


  public void setTupleSet(Tuple set) {
    tupleSet = set;
  }


  /**
   * returns an estimate of the cost of this query, derived from the
   * number of tuples in the space
   */
  public int size() throws TSMMDBException {
    if (_db == null) {
      throw new TSMMDBException("Query not configured");
    }
    // The estimate uses the square root up to 1000 tuples and one fiftieth beyond. For example,
    // 400 gives 20, 1000 gives round(31.62)=32, 1001 gives 20, and 5000 gives 100.
    int x = _db.getNumberOfTuples();
    if (x > 1000) {
      return x / 50;
    }
    return Math.round((float)Math.sqrt(x));
  }
}
