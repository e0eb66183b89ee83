package com.ibm.tspaces.lock;

/**
 * One transaction's request for a lock, held or waiting, in a LockEntry.
 */
class LockRequest {
  int _transID;
  /** requested or held mode; the deadlock detector sets LockManager._DEAD_LOCKED_MODE */
  int _lockMode;
  Thread _thread;

  LockRequest(int transID, int lockMode, Thread thread) {
    _transID = transID;
    _lockMode = lockMode;
    _thread = thread;
  }

  public String toString() {
    return "[" + _transID + ":" + LockManager.Mode[_lockMode] + "]";
  }
}
