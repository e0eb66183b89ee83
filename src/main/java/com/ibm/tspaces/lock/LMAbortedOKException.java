package com.ibm.tspaces.lock;

/**
 * The normal end of a request that was purged or blocked; the dispatcher ends quietly.
 */
public class LMAbortedOKException extends LMAbortedException {

  public LMAbortedOKException() {
    super();
  }

  public LMAbortedOKException(String msg) {
    super(msg);
  }
}
