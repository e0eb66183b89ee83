package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.server.TSDBException;

/**
 * An error inside the in-memory database or one of its queries.
 */
public class TSMMDBException extends TSDBException {

  public TSMMDBException(String msg) {
    super(msg);
  }
}
