package com.ibm.tspaces.server.tsmmdb;

import java.util.Hashtable;

/**
 * The indexes of one TSMMDB by name. An entry is a TTreeRoot, or _NO_INDEX for a name that must
 * not be indexed.
 */
public class IndexManager {
  static final String _NO_INDEX = "NoIndex";

  Hashtable _indexes = new Hashtable();

  public Object getIndex(String name) {
    return name == null ? null : _indexes.get(name);
  }

  void putIndex(String name, Object index) {
    _indexes.put(name, index);
  }

  Object removeIndex(String name) {
    return _indexes.remove(name);
  }
}
