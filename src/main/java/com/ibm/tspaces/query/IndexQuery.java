package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * Selects the tuples with a field named like the index whose value equals the given value, or
 * lies inside it if the value is a Range.
 */
public class IndexQuery extends Query {

  protected String _indexName;
  protected Serializable _value;

  public IndexQuery(String indexName, Serializable value) {
    _indexName = indexName;
    _value = value;
  }

  public String getIndexName() {
    return _indexName;
  }

  public Serializable getValue() {
    return _value;
  }

  public String toString() {
    return "IndexQuery(" + _indexName + "=" + _value + ")";
  }
}
