package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;

import java.io.Serializable;

/**
 * A block of 4096 tuple slots; a tuple's MMTupleID offset is its slot.
 */
public class Partition implements Serializable {
  static final int _SIZE = 4096;

  SuperTuple[] _slots = new SuperTuple[_SIZE];
  int _count = 0;

  public int getCount() {
    return _count;
  }

  public SuperTuple fetchTuple(MMTupleID id) {
    return _slots[id._offset];
  }

  void store(int offset, SuperTuple t) {
    _slots[offset] = t;
    _count++;
  }

  void remove(int offset) {
    _slots[offset] = null;
    _count--;
  }
}
