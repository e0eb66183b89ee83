package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.Range;

import java.util.Vector;

/**
 * A cursor over the index items whose key equals a value, or lies strictly inside a Range (a
 * null bound is open), in key order. The items are collected when the cursor is opened, because
 * the callers may wait for locks (and so let others change the tree) between two steps; an item
 * whose tuple has left its slot since then is skipped. Expired tuples are included.
 */
public class ScanBlock {
  private Vector _results = new Vector();
  private int _next = 0;
  private TSMMDB _db;

  ScanBlock(Object value, TTreeRoot root) throws TSMMDBException, TupleSpaceException {
    _db = root._tsMMDB;
    KeySpec ks = root._keySpec;
    Object lower = value, upper = null;
    boolean range = value instanceof Range;
    if (range) {
      lower = ((Range) value).getLower();
      upper = ((Range) value).getUpper();
    }
    TTreeNode n;
    int slot = TTreeRoot._MIN;
    if (range && lower == null) {
      n = root._root;
      while (n != null && n._leftChild != null)
        n = n._leftChild;
    } else {
      SearchStruct s = root.tTreeSearch(lower);
      n = s._markNode;
      slot = s._found ? s._mark : s._mark + 1;
    }
    while (n != null) {
      if (slot > n._itemCount) {
        n = TTreeNode.successor(n);
        slot = TTreeRoot._MIN;
        continue;
      }
      MMTupleID id = n._element[slot++];
      if (!range) {
        if (ks.compare(value, id) != 0)
          break;
      } else if (upper != null && ks.compare(upper, id) != 1) {
        break;
      } else if (lower != null && ks.compare(lower, id) != -1) {
        continue;
      }
      _results.addElement(new ResultTuple(id, _db.fetchTuple(id)));
    }
  }

  /**
   * Returns the next item, or null at the end.
   */
  public ResultTuple getNextTuple() throws TSMMDBException {
    while (_next < _results.size()) {
      ResultTuple rt = (ResultTuple) _results.elementAt(_next++);
      if (rt._value != null && _db.fetchTuple(rt._tupleID) == rt._value)
        return rt;
    }
    return null;
  }
}
