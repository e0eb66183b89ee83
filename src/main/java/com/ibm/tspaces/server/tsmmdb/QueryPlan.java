package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.lock.LMAbortedException;

import java.util.Vector;

/**
 * The AND of two queries: the part with the smaller size() estimate is applied, and its results
 * are kept where the other part is satisfiedBy them.
 */
public class QueryPlan implements TSQuery {
  TSQuery _lhs;
  TSQuery _rhs;
  boolean _single;

  public QueryPlan(TSQuery lhs, TSQuery rhs, boolean single) {
    _lhs = lhs;
    _rhs = rhs;
    _single = single;
  }

  public void config(TSMMDB db_, String clientID_, int lockMode_) throws TSMMDBException {
    _lhs.config(db_, clientID_, lockMode_);
    _rhs.config(db_, clientID_, lockMode_);
  }

  public int size() throws TSMMDBException {
    return Math.min(_lhs.size(), _rhs.size());
  }

  public Vector apply() throws TSMMDBException, LMAbortedException {
    TSQuery first = _lhs, other = _rhs;
    if (_rhs.size() < _lhs.size()) {
      first = _rhs;
      other = _lhs;
    }
    Vector v = first.apply();
    Vector result = new Vector();
    for (int i = 0; v != null && i < v.size(); i++) {
      ResultTuple rt = (ResultTuple) v.elementAt(i);
      if (other.satisfiedBy(rt)) {
        result.addElement(rt);
        if (_single)
          break;
      }
    }
    return result;
  }

  public boolean satisfiedBy(ResultTuple rt_) throws TSMMDBException {
    return _lhs.satisfiedBy(rt_) && _rhs.satisfiedBy(rt_);
  }

  /**
   * True if results already holds the tuple at rt's location.
   */
  static boolean locateGUID(Vector results, ResultTuple rt) {
    for (int i = 0; i < results.size(); i++) {
      if (((ResultTuple) results.elementAt(i))._tupleID.equals(rt._tupleID))
        return true;
    }
    return false;
  }
}
