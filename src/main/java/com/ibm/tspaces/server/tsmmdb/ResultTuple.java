package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.SuperTuple;

/**
 * A query result: the location of a tuple and the tuple itself.
 */
public class ResultTuple {
  MMTupleID _tupleID;
  SuperTuple _value;

  public ResultTuple(MMTupleID id, SuperTuple value) {
    _tupleID = id;
    _value = value;
  }

  public SuperTuple getValue() {
    return _value;
  }

  public String toString() {
    return _tupleID + ":" + _value;
  }
}
