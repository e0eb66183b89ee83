/*
 * Holds the two operand queries of a conjunction; toString nests their own forms.
 */
package com.ibm.tspaces.query;

/**
 * Selects the tuples that both queries select.
 */
public class AndQuery extends Query {

  protected Query _lhs;
  protected Query _rhs;

  public AndQuery(Query lhs, Query rhs) {
    _lhs = lhs;
    _rhs = rhs;
  }

  public Query getLhs() {
    return _lhs;
  }

  public Query getRhs() {
    return _rhs;
  }

  public String toString() {
    return "AndQuery(" + _lhs + ", " + _rhs + ")";
  }
}
