package com.ibm.tspaces.query;

import java.io.Serializable;

/**
 * An open interval used as the value of an IndexQuery: both bounds are exclusive, a null bound
 * is unbounded.
 */
public class Range implements Serializable {

  protected Object _lower;
  protected Object _upper;

  public Range(Object lower, Object upper) {
    _lower = lower;
    _upper = upper;
  }

  public Object getLower() {
    return _lower;
  }

  public Object getUpper() {
    return _upper;
  }

  public String toString() {
    return "Range(" + _lower + ", " + _upper + ")";
  }
}
