package com.ibm.tspaces.lock;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Thrown when the lock manager aborts a transaction, e.g. as the victim of a deadlock.
 */
public class LMAbortedException extends TupleSpaceException {

  public LMAbortedException() {
    super("Transaction aborted");
  }

  public LMAbortedException(String msg) {
    super(msg);
  }
}
