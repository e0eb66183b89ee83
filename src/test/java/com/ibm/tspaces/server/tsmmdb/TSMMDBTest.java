/*
 * Runs a live tuple-space server and drives it through one socket command connection, as a client
 * program would. The start hook brings the server up and opens the shared connection that every
 * helper and test thread uses. Small helpers build templates, pull tuple IDs out of replies and
 * make ID-only tuples. Most tests make a space of their own, so their tuples never meet. The tests
 * cover data commands, waits and events released at commit, index queries and commands, expiry,
 * transactions with deadlock, and two direct checks on a TSMMDB with no server.
 */
package com.ibm.tspaces.server.tsmmdb;

import static org.junit.Assert.*;

import com.ibm.tspaces.*;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.ServerTestSupport;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.tssmalldb.TSSmallDB;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data commands of TSHSmallTS on TSMMDB spaces, sent over a socket as a client program does.
 */
public class TSMMDBTest {

  /**
   * Set once in start and shared by every test, helper and test thread; cmd fails with a null
   * connection if start has not run.
   */
  static TSCmd c;

  @BeforeClass
  public static void start() throws Exception {
    ServerTestSupport.start();
    // The server comes up first, since this connects to localhost on the default port and needs
    // something listening there.
    c = TSCmdSocketImpl.getRef("localhost", TupleSpace._DEFAULT_PORT);
  }

  /**
   * Passes a null transaction; tests that need a transaction call c.command directly and pass one.
   */
  static SuperTuple cmd(String cmd, SuperTuple arg, String space) throws TupleSpaceException {
    return c.command(cmd, arg, space, null);
  }

  /**
   * Template for tuples whose first field equals s and whose second is any Integer, so f("a")
   * matches ("a",1) and ("a",2) but not ("b",3).
   */
  static Tuple f(String s) throws TupleSpaceException {
    return new Tuple(s, new Field(Integer.class));
  }

  /**
   * Write replies with the new tuple's ID in field 0, and MultiWrite with one ID per written
   * tuple, in order.
   */
  static TupleID id(SuperTuple r, int i) throws TupleSpaceException {
    return (TupleID) r.getField(i).getValue();
  }

  /**
   * An empty tuple that carries only an ID, the form the ReadTupleById, TakeTupleById,
   * DeleteTupleById and Update commands take here.
   */
  static Tuple byId(TupleID id) {
    Tuple t = new Tuple();
    t.setTupleID(id);
    return t;
  }

  /**
   * Count and Delete return their number in field 0.
   */
  static Object first(SuperTuple r) throws TupleSpaceException {
    return r.getField(0).getValue();
  }

  @Test
  public void dataCommands() throws Exception {
    String s = "Data";
    new TupleSpace(s);
    TupleID a1 = id(cmd("Write", new Tuple("a", 1), s), 0);
    SuperTuple ids = cmd("MultiWrite", new Tuple(new Tuple("a", 2), new Tuple("b", 3)), s);
    assertEquals(2, ids.numberOfFields());
    // Two tuples match f("a"), ("a",1) and ("a",2); ("b",3) does not.
    assertEquals(new Integer(2), first(cmd("Count", f("a"), s)));
    assertNotNull(cmd("Read", f("a"), s));
    // Field 1 of the returned tuple holds its Integer, so 1 shows that a1 names ("a",1).
    assertEquals(new Integer(1), cmd("ReadTupleById", byId(a1), s).getField(1).getValue());
    assertEquals(2, cmd("Scan", f("a"), s).numberOfFields());
    assertEquals(3, cmd("ScanAll", new Tuple(), s).numberOfFields());
    // Update takes a pair, an ID-only tuple naming the target and the replacement, and the reply
    // returns the same ID a1.
    assertEquals(a1, id(cmd("Update", new Tuple(byId(a1), new Tuple("a", 10)), s), 0));
    Tuple rec = new Tuple("a", 11);
    rec.setTupleID(a1);
    // MultiUpdate finds each target by the ID set on the record itself.
    assertEquals(a1, id(cmd("MultiUpdate", new Tuple(rec), s), 0));
    assertNull(cmd("Read", new Tuple("a", 10), s));
    assertEquals(new Integer(3), cmd("Take", f("b"), s).getField(1).getValue());
    assertNull(cmd("Take", f("b"), s));
    // id(ids, 0) is the ID MultiWrite gave ("a",2).
    assertEquals(new Integer(2), cmd("TakeTupleById", byId(id(ids, 0)), s).getField(1).getValue());
    try {
      // A second take by a consumed ID must throw, not return null.
      cmd("TakeTupleById", byId(id(ids, 0)), s);
      fail("took a consumed tuple");
    } catch (TupleSpaceException e) {
    }
    cmd("DeleteTupleById", byId(a1), s);
    assertNull(cmd("Read", new Tuple("a", 11), s));
    for (int i = 0; i < 3; i++) {
      cmd("Write", new Tuple("c", i), s);
      cmd("Write", new Tuple("d", i), s);
    }
    // ConsumingScan returns and removes all three "c" tuples, so the Scan after it finds none.
    assertEquals(3, cmd("ConsumingScan", f("c"), s).numberOfFields());
    assertEquals(0, cmd("Scan", f("c"), s).numberOfFields());
    assertEquals(new Integer(3), first(cmd("Delete", f("d"), s)));
    cmd("Write", new Tuple("e", 1), s);
    // Only ("e",1) is left at this point: a1 was deleted, ("a",2) and ("b",3) were taken, and the
    // "c" and "d" tuples are gone, so DeleteAll reports 1.
    assertEquals(new Integer(1), first(cmd("DeleteAll", new Tuple(), s)));
    assertEquals(0, cmd("ScanAll", new Tuple(), s).numberOfFields());
    cmd("CheckPoint", new Tuple(), s);
    // a space of type SmallDB
    ConfigTuple ct = new ConfigTuple();
    ct.setOption("TSDBTYPE", "SmallDB");
    // TSCreate goes to the "Galaxy" space; its tuple names the new space, carries the config that
    // asks for the SmallDB store, and ends with a SuperTuple formal.
    cmd("TSCreate", new Tuple("Small", ct, new Field(SuperTuple.class)), "Galaxy");
    cmd("Write", new Tuple("a", 1), "Small");
    assertNotNull(cmd("Take", f("a"), "Small"));
    // The server runs in this JVM, so the test reaches in to check the store class behind the new
    // space.
    assertTrue(TS.getTS(TSServer.getRef().galaxy(), "Small", null).getTSDB() instanceof TSSmallDB);
  }

  @Test
  public void waitersAndEventsWakeAtCommit() throws Exception {
    final String s = "Wait";
    new TupleSpace(s);
    // Slots 0 and 1 take the reader's WaitToRead and WaitToTake replies, and slot 2 takes the
    // purged taker's reply; a thrown exception leaves its slot null.
    final SuperTuple[] got = new SuperTuple[3];
    Thread reader = new Thread() {
      public void run() {
        try {
          got[0] = cmd("WaitToRead", f("w"), s);
          got[1] = cmd("WaitToTake", f("w"), s);
        } catch (TupleSpaceException e) {
        }
      }
    };
    // The counter is guarded by its own monitor; the callback counts and notifies so the test
    // thread can wait for the event.
    final int[] events = new int[1];
    Integer reg = new Integer(4711);
    // The client callback is filed under 4711, and the EventRegister command sends that same
    // number, so the server's Write events for f("w") reach it.
    c.eventRegister(reg.intValue(), new Callback() {
      public boolean call(String op, String space, int seq, SuperTuple t, boolean bad) {
        synchronized (events) {
          events[0]++;
          events.notifyAll();
        }
        return false;
      }
    }, "Write", s, true);
    cmd("EventRegister", new Tuple("Write", f("w"), reg, new Field(TSResponse.class)), s);
    reader.start();
    Transaction tr = new Transaction();
    c.command("Write", new Tuple("w", 1), s, tr);
    // While the write is uncommitted, the reader must still be blocked after 500 ms and no event
    // may have arrived.
    reader.join(500);
    assertTrue(reader.isAlive());
    assertEquals(0, events[0]);
    // The commit releases both waits: WaitToRead sees ("w",1), then WaitToTake takes the same
    // tuple.
    c.command("CommitTrans", new Tuple(), s, tr);
    reader.join(5000);
    assertEquals(new Integer(1), got[0].getField(1).getValue());
    assertEquals(new Integer(1), got[1].getField(1).getValue());
    synchronized (events) {
      // The event can arrive before or after the join, so the test waits only when none has been
      // counted yet.
      if (events[0] == 0)
        events.wait(5000);
    }
    assertEquals(1, events[0]);
    // Deregistering here is why the later ("w",2) write must leave the count at 1.
    cmd("EventDeRegister", new Tuple(reg), s);
    // a purged WaitToTake takes nothing afterwards
    final Transaction waiting = new Transaction();
    Thread taker = new Thread() {
      public void run() {
        try {
          got[2] = c.command("WaitToTake", f("p"), s, waiting);
        } catch (TupleSpaceException e) {
        }
      }
    };
    taker.setDaemon(true);
    taker.start();
    // This gives the taker time to register its wait before the purge.
    Thread.sleep(300);
    c.command("PurgeWait", new Tuple(), s, waiting);
    cmd("Write", new Tuple("p", 1), s);
    cmd("Write", new Tuple("w", 2), s);
    Thread.sleep(300);
    // The purged wait got no reply, and ("p",1) is still in the space for the Read that follows.
    assertNull(got[2]);
    assertNotNull(cmd("Read", f("p"), s));
    assertEquals(1, events[0]);
  }

  @Test(timeout = 20000)
  public void aWaiterOnTheStructureIndexWakesAtAWrite() throws Exception {
    final String s = "WaitIndex";
    new TupleSpace(s);
    final SuperTuple[] got = new SuperTuple[1];
    Thread reader = new Thread() {
      public void run() {
        try {
          // The query asks the "Structure Index" for tuples shaped (String, Integer), given as
          // comma-separated class names; the later write of ("i",1) has that shape.
          got[0] = cmd("WaitToRead", q(new IndexQuery("Structure Index", "java.lang.String,java.lang.Integer")), s);
        } catch (TupleSpaceException e) {
        }
      }
    };
    reader.setDaemon(true);
    reader.start();
    // This lets the wait register before the write that must wake it.
    Thread.sleep(300);
    cmd("Write", new Tuple("i", 1), s);
    reader.join(5000);
    assertEquals("i", got[0].getField(0).getValue());
  }

  @Test
  public void aReplayedInsertKeepsItsIdFromNewTuples() throws Exception {
    // A standalone store, with no server and no space behind it.
    TSMMDB db = new TSMMDB("Redo", null, null);
    Tuple t = new Tuple("r", 1);
    t.setTupleID(new TupleID(5));
    // Replaying a logged Write with ID 5 must move the ID counter past it, so the next insert gets
    // 6.
    db.redo("Write", t);
    assertEquals(6, db.insertTuple(null, new Tuple("r", 2)).getUniqueID());
  }

  @Test
  public void rhondaExchangesTwoClientsTuples() throws Exception {
    final String s = "Rhonda";
    new TupleSpace(s);
    final SuperTuple[] got = new SuperTuple[1];
    Thread first = new Thread() {
      public void run() {
        try {
          // Rhonda blocks until a second client sends its tuple; each caller then gets the other's
          // tuple, here ("y",2) for this thread.
          got[0] = cmd("Rhonda", new Tuple(new Tuple("x", 1)), s);
        } catch (TupleSpaceException e) {
        }
      }
    };
    first.start();
    // The first client must be waiting before the second calls, or the pairing order changes.
    Thread.sleep(500);
    SuperTuple r = cmd("Rhonda", new Tuple(new Tuple("y", 2)), s);
    assertEquals("x", r.getField(0).getValue());
    first.join(5000);
    assertEquals("y", got[0].getField(0).getValue());
    assertEquals(new Integer(2), got[0].getField(1).getValue());
  }

  /**
   * Wraps a query object as the only field of the tuple that Scan, Count and WaitToRead take.
   */
  static Tuple q(Object query) throws TupleSpaceException {
    return new Tuple((java.io.Serializable) query);
  }

  @Test
  public void indexQueriesRangesAndIndexCommands() throws Exception {
    String s = "Index";
    TupleSpace ts = new TupleSpace(s);
    // Ten tuples with named fields: kind is "even" for even i, and n runs 0 to 9.
    for (int i = 0; i < 10; i++) {
      Tuple t = new Tuple();
      t.add(new Field("kind", i % 2 == 0 ? "even" : "odd"));
      t.add(new Field("n", new Integer(i)));
      ts.write(t);
    }
    // This tuple's fields are unnamed, so the index on field n does not see it, and the scan for n
    // = 3 finds only the named tuple.
    ts.write(new Tuple("n", 3));
    assertEquals(1, cmd("Scan", q(new IndexQuery("n", new Integer(3))), s).numberOfFields());
    // Range excludes both bounds, so Range(2,6) counts n = 3, 4, 5, which is 3.
    assertEquals(3, cmd("Count", q(new IndexQuery("n", new Range(new Integer(2), new Integer(6)))), s)
        .getField(0).getValue());
    // A null lower bound leaves the range open below, so this matches even kind with n below 5: 0,
    // 2, 4.
    AndQuery even = new AndQuery(new IndexQuery("kind", "even"), new IndexQuery("n", new Range(null, new Integer(5))));
    assertEquals(3, cmd("Scan", q(even), s).numberOfFields());
    assertEquals(3, ts.consumingScan(even).numberOfFields());
    assertEquals(0, cmd("Scan", q(even), s).numberOfFields());
    Tuple st = (Tuple) first(cmd("IndexStatus", new Tuple("n"), s));
    // Field 1 of the status tuple is the entry count: ten named tuples minus the three consumed
    // gives 7.
    assertEquals(new Integer(7), st.getField(1).getValue());
    cmd("IndexCreate", new Tuple(new Field("m"), new Field(Class.class, Integer.class),
        new Field(ConfigTuple.class, null), Boolean.TRUE), s);
    cmd("IndexDestroy", new Tuple("n"), s);
    try {
      cmd("IndexStatus", new Tuple("n"), s);
      fail("status of a destroyed index");
    } catch (TupleSpaceException e) {
    }
    // No tuple has a field named m, so the new index holds 0 entries.
    assertEquals(new Integer(0), ((Tuple) first(cmd("IndexStatus", new Tuple("m"), s))).getField(1).getValue());
  }

  @Test
  public void expiredTupleIsNeverReturned() throws Exception {
    String s = "Expire";
    new TupleSpace(s);
    Tuple t = new Tuple(new Field("x", new Integer(1)));
    // The 400 ms sleep below must be enough for this expiry to lapse.
    t.setExpire(300);
    cmd("Write", t, s);
    assertNotNull(cmd("Read", new Tuple(new Field(Integer.class)), s));
    Thread.sleep(400);
    // Once expired, the tuple is skipped by template reads, index scans and ScanAll alike.
    assertNull(cmd("Read", new Tuple(new Field(Integer.class)), s));
    assertEquals(0, cmd("Scan", q(new IndexQuery("x", new Integer(1))), s).numberOfFields());
    assertEquals(0, cmd("ScanAll", new Tuple(), s).numberOfFields());
    TSMMDB db = (TSMMDB) TS.getTS(TSServer.getRef().galaxy(), s, null).getTSDB();
    // The expired tuple stays stored until expire() removes it.
    assertEquals(1, db.getNumberOfTuples());
    db.expire();
    assertEquals(0, db.getNumberOfTuples());
  }

  @Test
  public void uncommittedWritesWaitForCommitAndVanishOnAbort() throws Exception {
    final String s = "Trans";
    new TupleSpace(s);
    cmd("Write", new Tuple("old", 1), s);
    Transaction tr = new Transaction();
    c.command("Write", new Tuple("new", 1), s, tr);
    // The writing transaction sees its own uncommitted tuple, but a Scan outside it finds none.
    assertNotNull(c.command("Read", f("new"), s, tr));
    assertEquals(0, cmd("Scan", f("new"), s).numberOfFields());
    final SuperTuple[] got = new SuperTuple[1];
    // A plain Read, not WaitToRead, blocks here because the only match is uncommitted, and it
    // returns once the commit lands.
    Thread reader = new Thread() {
      public void run() {
        try {
          got[0] = cmd("Read", f("new"), s);
        } catch (TupleSpaceException e) {
        }
      }
    };
    reader.start();
    reader.join(300);
    assertTrue("read an uncommitted tuple", reader.isAlive());
    c.command("CommitTrans", new Tuple(), s, tr);
    reader.join(5000);
    assertNotNull(got[0]);
    tr = new Transaction();
    // Abort must undo both steps: the taken ("old",1) comes back and ("gone",1) never appears.
    c.command("Take", f("old"), s, tr);
    c.command("Write", new Tuple("gone", 1), s, tr);
    c.command("AbortTrans", new Tuple(), s, tr);
    assertNotNull(cmd("Read", f("old"), s));
    assertNull(cmd("Read", f("gone"), s));
  }

  @Test
  public void deadlockEndsWithOneAborted() throws Exception {
    final String s = "Deadlock";
    new TupleSpace(s);
    final Transaction t1 = new Transaction(), t2 = new Transaction();
    // Each transaction holds an uncommitted tuple that the other one's taker wants.
    c.command("Write", new Tuple("A", 1), s, t1);
    c.command("Write", new Tuple("B", 1), s, t2);
    final int[] aborted = new int[1];
    Thread[] takers = new Thread[2];
    for (int i = 0; i < 2; i++) {
      final Transaction tr = i == 0 ? t1 : t2;
      final String other = i == 0 ? "B" : "A";
      takers[i] = new Thread() {
        public void run() {
          try {
            // Each take blocks on the other transaction's uncommitted tuple, and together they
            // form a cycle; the exception is counted as that transaction's abort.
            c.command("Take", f(other), s, tr);
          } catch (TupleSpaceException e) {
            synchronized (aborted) {
              aborted[0]++;
            }
          }
        }
      };
      takers[i].setDaemon(true);
      takers[i].start();
      // This staggers the takers so that both are blocked before the cycle closes.
      Thread.sleep(200);
    }
    takers[0].join(10000);
    takers[1].join(10000);
    assertFalse(takers[0].isAlive() || takers[1].isAlive());
    // Both threads end, and exactly one was aborted; the other one's take went through.
    assertEquals(1, aborted[0]);
  }
}
