package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.tsmmdb.ResultTuple;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.tsmmdb.TSMMDBException;
import com.ibm.tspaces.server.tsmmdb.TSMatchQuery;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Evaluates the path of a TSXQuery over the XML tuples of a space, or over the set of XML
 * tuples the query carries (for waiters and events). A node fits the path if it fits the last
 * step and its parent fits the step before (any ancestor, after a descendant step); the first
 * step of an anchored path must be fitted by a document root.
 */
public class XQueryImpl {

  private TSMMDB _db;
  private Vector _steps;
  private boolean _anchored;
  private Hashtable _nodes = new Hashtable();  // TupleID string -> XMLTuple

  /**
   * @param clientID not used: the tuples are read without locks
   */
  public XQueryImpl(TSMMDB db, String clientID) {
    _db = db;
  }

  /**
   * @return the XML tuples that fit the query's path, in the order found, or null if none does
   */
  public Vector processQuery(TSXQuery q)
      throws XTupleException, TSMMDBException, LMAbortedException {
    _steps = q.getPath();
    _anchored = q.isAnchored();
    if (_steps.isEmpty()) {
      return null;
    }
    Vector all = new Vector();
    try {
      if (q.getTupleSet() != null) {
        for (Enumeration e = q.getTupleSet().fields(); e.hasMoreElements();) {
          all.addElement(((Field) e.nextElement()).getValue());
        }
      } else {
        // an element without text has three fields, other XML tuples four
        Tuple t3 = new Tuple(new Field(String.class), new Field(String.class),
            new Field(XTuple.class));
        Tuple t4 = new Tuple(new Field(String.class), new Field(String.class),
            new Field(XTuple.class), new Field(String.class));
        storeTuples(t3, all);
        storeTuples(t4, all);
      }
      // a later version of a tuple (same id) replaces an earlier one
      for (int i = 0; i < all.size(); i++) {
        Object o = all.elementAt(i);
        if (o instanceof XMLTuple) {
          _nodes.put(((XMLTuple) o).getTupleID().getID(), o);
        }
      }
      Vector result = new Vector();
      for (int i = 0; i < all.size(); i++) {
        Object o = all.elementAt(i);
        if (o instanceof XMLTuple && _nodes.get(((XMLTuple) o).getTupleID().getID()) == o
            && fits((XMLTuple) o, _steps.size() - 1)) {
          result.addElement(o);
        }
      }
      return result.isEmpty() ? null : result;
    } catch (TupleSpaceException e) {
      throw new XTupleException(e.getMessage());
    }
  }

  /**
   * Adds the stored tuples that match template to all. They are read without locks; TSXQuery
   * locks those it returns.
   */
  private void storeTuples(Tuple template, Vector all)
      throws TSMMDBException, LMAbortedException {
    TSMatchQuery mq = new TSMatchQuery(template, false);
    mq.config(_db, TransactionManager._IGNORE_CLIENTID, LockManager._R_MODE);
    Vector v = mq.apply();
    for (int i = 0; i < v.size(); i++) {
      all.addElement(((ResultTuple) v.elementAt(i)).getValue());
    }
  }

  private SubPath step(int i) {
    return (SubPath) _steps.elementAt(i);
  }

  /**
   * @return true if t fits step i and the steps before it
   */
  private boolean fits(XMLTuple t, int i) throws TupleSpaceException {
    XTuple xt = (XTuple) t.getField("tupleData").getValue();
    if (step(i).isDescendant()) {
      // a path ending in "//": every element below
      return xt.getTupleType() == 1 && ancestorFits(t, i - 1);
    }
    if (!step(i).matches((String) t.getField("tupleName").getValue(), xt)) {
      return false;
    }
    if (i == 0) {
      return !_anchored || parent(t) == null;
    }
    if (step(i - 1).isDescendant()) {
      return ancestorFits(t, i - 2);
    }
    XMLTuple p = parent(t);
    return p != null && fits(p, i - 1);
  }

  /**
   * @return true if some ancestor of t fits step j and the steps before it
   */
  private boolean ancestorFits(XMLTuple t, int j) throws TupleSpaceException {
    while (j >= 0 && step(j).isDescendant()) {
      j--;
    }
    if (j < 0) {
      return true;
    }
    for (XMLTuple a = parent(t); a != null; a = parent(a)) {
      if (fits(a, j)) {
        return true;
      }
    }
    return false;
  }

  private XMLTuple parent(SuperTuple t) throws TupleSpaceException {
    TupleID pid = ((XTuple) t.getField("tupleData").getValue()).getParentTuple();
    return (pid == null) ? null : (XMLTuple) _nodes.get(pid.getID());
  }
}
