/*
 * Tests the server's lock manager in this JVM: the shared in-process server from ServerTestSupport
 * supplies the lock and transaction managers, transactions come from beginTrans, and commitTrans
 * releases every lock the transaction holds. A request that must wait runs on a daemon thread
 * through later; if the thread is still alive after 300 ms, the request is blocked, and a join
 * after the conflicting commit shows it was granted. The last test runs LockManager's main as a
 * separate process and checks its output.
 */
package com.ibm.tspaces.lock;

import static org.junit.Assert.*;

import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.server.ServerTestSupport;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Lock conflicts, waits and upgrades, and the compatibility table of main.
 */
public class LockManagerTest {

  /** Runs r on a thread of its own; returns the thread after a short while. */
  static Thread later(final LockCall r) throws Exception {
    // An aborted request just ends the thread, so the tests judge the outcome only by whether the
    // thread is still alive.
    Thread t = new Thread() {
      public void run() {
        try {
          r.call();
        } catch (LMAbortedException e) {
        }
      }
    };
    // Daemon, so a request that is never granted cannot keep the test JVM running.
    t.setDaemon(true);
    t.start();
    // The 300 ms wait gives a grantable request time to finish; a thread still alive afterwards is
    // taken to be blocked.
    t.join(300);
    return t;
  }

  interface LockCall {
    void call() throws LMAbortedException;
  }

  @Test
  public void conflictingRequestsWaitAndUpgradesWaitForTheOtherReaders() throws Exception {
    // Idempotent: only the first call in the JVM starts the server.
    ServerTestSupport.start();
    final LockManager lm = TSServer.getLockMgr();
    TransactionManager tm = TSServer.getTransMgr();
    final TSMMDB db = new TSMMDB("Locks", null, null);
    final int t1 = tm.beginTrans("lock1"), t2 = tm.beginTrans("lock2"), t3 = tm.beginTrans("lock3");
    lm.lockSpace(db, t1, "Locks", LockManager._R_MODE, 0);
    lm.lockSpace(db, t2, "Locks", LockManager._R_MODE, 0);
    // A null tuple id asks for the space-level lock; the two shared reads combine to R mode.
    assertEquals(LockManager._R_MODE, lm.testLock(db, "Locks", null));
    // t2 upgrades to write: it waits while t1 still reads
    Thread up = later(new LockCall() {
      public void call() throws LMAbortedException {
        lm.lockSpace(db, t2, "Locks", LockManager._W_MODE, 0);
      }
    });
    assertTrue(up.isAlive());
    // Committing lock1 releases t1's read, which is the only thing holding back t2's upgrade.
    tm.commitTrans("lock1");
    up.join(2000);
    assertFalse(up.isAlive());
    assertEquals(LockManager._W_MODE, lm.testLock(db, "Locks", null));
    // an intention read conflicts with the write
    Thread ir = later(new LockCall() {
      public void call() throws LMAbortedException {
        // t3's IR request is blocked by t2's W lock until lock2 commits.
        lm.lockSpace(db, t3, "Locks", LockManager._IR_MODE, 0);
      }
    });
    assertTrue(ir.isAlive());
    tm.commitTrans("lock2");
    ir.join(2000);
    assertFalse(ir.isAlive());
    // a sole reader of a tuple upgrades at once
    TupleID id = new TupleID(7);
    // t3 already holds IR on the space and is the only reader of tuple 7, so both calls return on
    // this thread without waiting.
    lm.lockTuple(db, t3, "Locks", id, LockManager._R_MODE, 0);
    lm.lockTuple(db, t3, "Locks", id, LockManager._W_MODE, 0);
    assertEquals(LockManager._W_MODE, lm.testLock(db, "Locks", id));
    tm.commitTrans("lock3");
    // One commit frees both the tuple lock and the space lock of t3.
    assertEquals(LockManager._UNLOCKED_MODE, lm.testLock(db, "Locks", id));
    assertEquals(LockManager._UNLOCKED_MODE, lm.testLock(db, "Locks", null));
  }

  @Test
  public void grantsKeepTheStrongerModeAndAreKnownAndReleasedByTheirTransaction() throws Exception {
    ServerTestSupport.start();
    final LockManager lm = TSServer.getLockMgr();
    TransactionManager tm = TSServer.getTransMgr();
    final TSMMDB db = new TSMMDB("Grants", null, null);
    final int t1 = tm.beginTrans("grant1"), t2 = tm.beginTrans("grant2"), t3 = tm.beginTrans("grant3");
    lm.lockSpace(db, t1, "Grants", LockManager._R_MODE, 0);
    lm.lockSpace(db, t2, "Grants", LockManager._IR_MODE, 0);
    // getTransactionLockmode gives the mode held by one transaction, not the combined mode of the
    // space.
    assertEquals(LockManager._R_MODE, lm.getTransactionLockmode(db, "Grants", null, t1));
    assertEquals(LockManager._IR_MODE, lm.getTransactionLockmode(db, "Grants", null, t2));
    // an intention write waits while t1 still reads, though t2's intention read came later
    Thread iw = later(new LockCall() {
      public void call() throws LMAbortedException {
        lm.lockSpace(db, t3, "Grants", LockManager._IW_MODE, 0);
      }
    });
    assertTrue(iw.isAlive());
    // Both commits are needed before the IW can be granted.
    tm.commitTrans("grant1");
    tm.commitTrans("grant2");
    iw.join(2000);
    assertFalse(iw.isAlive());
    tm.commitTrans("grant3");
    // a read intention write lock ends with its transaction
    int t4 = tm.beginTrans("grant4");
    // RIW is granted at once and released by the commit, which leaves the space unlocked.
    lm.lockSpace(db, t4, "Grants", LockManager._RIW_MODE, 0);
    tm.commitTrans("grant4");
    assertEquals(LockManager._UNLOCKED_MODE, lm.testLock(db, "Grants", null));
  }

  @Test
  public void mainPrintsTheCompatibilityTable() throws Exception {
    // bin/run is a relative path, so the test has to run from the project root.
    ProcessBuilder pb = new ProcessBuilder("bin/run", "com.ibm.tspaces.lock.LockManager");
    pb.redirectErrorStream(true);
    Process p = pb.start();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    List lines = new ArrayList();
    for (String l; (l = r.readLine()) != null; )
      lines.add(l);
    assertEquals(0, p.waitFor());
    // Only the count and the first line are fixed; the other lines are only checked for presence,
    // so their order may change.
    assertEquals(25, lines.size());
    assertEquals("Compatible: read:read=true", lines.get(0));
    assertTrue(lines.contains("Compatible: write:read=false"));
    assertTrue(lines.contains("Compatible: intention read:intention write=true"));
    assertTrue(lines.contains("Compatible: read intention write:read intention write=false"));
  }
}
