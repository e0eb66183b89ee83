package com.ibm.tspaces.lock;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.server.TSServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The wait-for graph between transactions. Every second (or at once after special()) it is
 * rebuilt from the lock table; on a cycle the waiting request of the youngest transaction in it
 * is marked dead-locked and its thread interrupted, so that transaction aborts.
 */
class WaitGraph extends Thread {
  private static final long _INTERVAL = 1000;

  /** Integer waiter transID to Vector of Object[]{Integer holder, LockRequest} */
  private Hashtable _edges = new Hashtable();
  private boolean _stop = false;
  private boolean _force = false;

  WaitGraph() {
    super("WaitGraph");
    setDaemon(true);
  }

  synchronized void addNode(int transID) {
    Integer key = new Integer(transID);
    if (!_edges.containsKey(key))
      _edges.put(key, new Vector());
  }

  synchronized void removeNode(int transID) {
    _edges.remove(new Integer(transID));
  }

  synchronized void addEdge(int waiterTID, int holderTID, LockRequest req) {
    addNode(waiterTID);
    ((Vector) _edges.get(new Integer(waiterTID))).addElement(new Object[]{new Integer(holderTID), req});
  }

  /** Forces a detection now. */
  synchronized void special() {
    _force = true;
    notifyAll();
  }

  synchronized void shutdown() {
    _stop = true;
    notifyAll();
  }

  public void run() {
    while (true) {
      synchronized (this) {
        try {
          if (!_force && !_stop)
            wait(_INTERVAL);
        } catch (InterruptedException e) {
          return;
        }
        if (_stop)
          return;
        _force = false;
        for (Enumeration e = _edges.elements(); e.hasMoreElements(); )
          ((Vector) e.nextElement()).removeAllElements();
      }
      LockManager lm = TSServer.getLockMgr();
      try {
        if (lm != null) {
          lm.buildWaitGraph();
          detect();
        }
      } catch (RuntimeException e) {
        // the lock table changed while it was read; the next round sees it again
      }
    }
  }

  /**
   * Looks for one cycle and breaks it.
   */
  synchronized void detect() {
    Hashtable state = new Hashtable();
    for (Enumeration e = _edges.keys(); e.hasMoreElements(); ) {
      Vector path = new Vector();
      if (cycle((Integer) e.nextElement(), state, path)) {
        // path holds the edges of the cycle, each as Object[]{waiter, holder, request}
        Object[] victim = null;
        for (int i = 0; i < path.size(); i++) {
          Object[] edge = (Object[]) path.elementAt(i);
          if (victim == null || ((Integer) edge[0]).intValue() > ((Integer) victim[0]).intValue())
            victim = edge;
        }
        LockRequest req = (LockRequest) victim[2];
        Debug.out(0, "WaitGraph: deadlock, aborting transaction " + victim[0]);
        req._lockMode = LockManager._DEAD_LOCKED_MODE;
        req._thread.interrupt();
        return;
      }
    }
  }

  /** Depth-first search; state 1 = on the path, 2 = done. */
  private boolean cycle(Integer node, Hashtable state, Vector path) {
    Object s = state.get(node);
    if (s != null)
      return false;
    state.put(node, new Integer(1));
    Vector out = (Vector) _edges.get(node);
    for (int i = 0; out != null && i < out.size(); i++) {
      Object[] edge = (Object[]) out.elementAt(i);
      Integer next = (Integer) edge[0];
      path.addElement(new Object[]{node, next, edge[1]});
      Object ns = state.get(next);
      if (ns != null && ((Integer) ns).intValue() == 1) {
        // drop the edges before the start of the cycle
        while (!((Object[]) path.firstElement())[0].equals(next))
          path.removeElementAt(0);
        return true;
      }
      if (cycle(next, state, path))
        return true;
      path.removeElementAt(path.size() - 1);
    }
    state.put(node, new Integer(2));
    return false;
  }
}
