package com.ibm.tspaces.query;

/**
 * A path over XML documents, e.g. "/SERVICE/ID" (anchored) or "//ID" (any descendant).
 */
public class XMLQuery extends Query {

  protected String _query;

  public XMLQuery(String query) {
    _query = query;
  }

  public String getQuery() {
    return _query;
  }

  public String toString() {
    return "XMLQuery(" + _query + ")";
  }
}
