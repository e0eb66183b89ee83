package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

/**
 * What an index keys on: the structure name ("Structure Index"), the timestamp ("TimeStamp
 * Index") or the value of the field with the index's name. Tree elements (MMTupleIDs) are
 * compared by their keys.
 */
public class KeySpec {
  String _memberName;
  TSMMDB _db;

  public KeySpec(Class memberType, TSMMDB db, String memberName) {
    _db = db;
    _memberName = memberName;
  }

  public Object getKeyValue(MMTupleID id) throws TSMMDBException {
    SuperTuple t = _db.fetchTuple(id);
    if (t == null)
      throw new TSMMDBIndexException("No tuple at " + id);
    return getKeyValue(t);
  }

  /**
   * Returns null when the tuple has no field of this name.
   */
  public Object getKeyValue(SuperTuple t) {
    if (_memberName.equals("Structure Index"))
      return t.structureName();
    if (_memberName.equals("TimeStamp Index"))
      return new Long(t.getTimeStamp());
    try {
      for (int i = 0; i < t.numberOfFields(); i++) {
        Field f = t.getField(i);
        if (_memberName.equals(f.getName()))
          return f.getValue();
      }
    } catch (TupleSpaceException e) {
    }
    return null;
  }

  /**
   * Compares two keys (an MMTupleID stands for its tuple's key): -1, 0 or 1. Keys of one
   * Comparable class compare naturally, numbers by value, others by class name, then text.
   */
  public int compare(Object a, Object b) {
    a = resolve(a);
    b = resolve(b);
    if (a == null || b == null)
      return a == b ? 0 : (a == null ? -1 : 1);
    int r;
    if (a.getClass() == b.getClass() && a instanceof Comparable)
      r = ((Comparable) a).compareTo(b);
    else if (a.equals(b))
      r = 0;
    else if (a instanceof Number && b instanceof Number
        && ((Number) a).doubleValue() != ((Number) b).doubleValue())
      r = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    else if (a.getClass() != b.getClass())
      r = a.getClass().getName().compareTo(b.getClass().getName());
    else if ((r = a.toString().compareTo(b.toString())) == 0)
      r = Integer.compare(a.hashCode(), b.hashCode());
    return r < 0 ? -1 : (r > 0 ? 1 : 0);
  }

  private Object resolve(Object o) {
    if (!(o instanceof MMTupleID))
      return o;
    SuperTuple t = _db.fetchTuple((MMTupleID) o);
    return t == null ? null : getKeyValue(t);
  }
}
