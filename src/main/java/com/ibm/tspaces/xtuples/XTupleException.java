package com.ibm.tspaces.xtuples;

/**
 * Raised when an XML document cannot be turned into tuples or a path step cannot be parsed.
 */
public class XTupleException extends Exception {

  public XTupleException(String msg) {
    super(msg);
  }
}
