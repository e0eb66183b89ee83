/*
 * Keeps the lock state of one item: its current mode, starting unlocked, and three vectors of
 * LockRequest for holders, waiters and upgraders. Lookups and removals go by transaction id under
 * each vector's own monitor.
 */
package com.ibm.tspaces.lock;

import java.util.Vector;

/**
 * The lock state of one space or tuple: its mode, holders, waiters and upgraders.
 */
class LockEntry {
  Vector _lockHolders = new Vector();
  Vector _lockWaiters = new Vector();
  Vector _upgradeWaiters = new Vector();
  int _lockMode = LockManager._UNLOCKED_MODE;

  /**
   * True only when no request of any kind remains, whatever the mode.
   */
  boolean empty() {
    return _lockHolders.isEmpty() && _lockWaiters.isEmpty() && _upgradeWaiters.isEmpty();
  }

  LockRequest getHolder(int transID) {
    return find(_lockHolders, transID);
  }

  LockRequest getUpgrader(int transID) {
    return find(_upgradeWaiters, transID);
  }

  boolean removeHolder(int transID) {
    return remove(_lockHolders, transID);
  }

  boolean removeWaiter(int transID) {
    return remove(_lockWaiters, transID);
  }

  boolean removeUpgrader(int transID) {
    return remove(_upgradeWaiters, transID);
  }

  /**
   * Returns the first request of the transaction, or null.
   */
  private static LockRequest find(Vector v, int transID) {
    synchronized (v) {
      for (int i = 0; i < v.size(); i++) {
        LockRequest r = (LockRequest) v.elementAt(i);
        if (r._transID == transID)
          return r;
      }
    }
    return null;
  }

  private static boolean remove(Vector v, int transID) {
    boolean removed = false;
    synchronized (v) {
      // Scanning from the end keeps removeElementAt from shifting unvisited elements, so every
      // request of the transaction goes, not only the first.
      for (int i = v.size() - 1; i >= 0; i--) {
        if (((LockRequest) v.elementAt(i))._transID == transID) {
          v.removeElementAt(i);
          removed = true;
        }
      }
    }
    return removed;
  }

  public String toString() {
    return LockManager.Mode[_lockMode] + " holders=" + _lockHolders + " waiters=" + _lockWaiters
        + " upgraders=" + _upgradeWaiters;
  }
}
