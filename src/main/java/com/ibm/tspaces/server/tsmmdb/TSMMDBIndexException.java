package com.ibm.tspaces.server.tsmmdb;

/**
 * An error inside a T-tree index, e.g. a duplicate key in a unique index or a key not found.
 */
public class TSMMDBIndexException extends TSMMDBException {

  public TSMMDBIndexException(String msg) {
    super(msg);
  }
}
