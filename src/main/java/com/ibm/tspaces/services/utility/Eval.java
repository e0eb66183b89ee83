package com.ibm.tspaces.services.utility;

import java.io.Serializable;

/**
 * A unit of work that a Worker takes from a space and runs on a thread of its own; afterwards
 * getResult() holds the answer that the Worker writes back.
 */
public interface Eval extends Runnable, Serializable {

  public Serializable getResult();
}
