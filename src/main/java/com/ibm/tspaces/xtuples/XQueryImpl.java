package com.ibm.tspaces.xtuples;

import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.util.Vector;

/**
 * Evaluates the path of a TSXQuery over the XML tuples of a space, or over a given set of them.
 */
public class XQueryImpl {

  TSMMDB _db;
  String _clientID;

  public XQueryImpl(TSMMDB db, String clientID) {
    _db = db;
    _clientID = clientID;
  }

  public Vector processQuery(TSXQuery q) throws XTupleException {
    throw new UnsupportedOperationException("unwritten");
  }
}
