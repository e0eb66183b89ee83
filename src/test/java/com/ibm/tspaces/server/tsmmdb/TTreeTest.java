/*
 * Builds T-tree indexes on a TSMMDB whose single partition holds the test's key tuples, then
 * inserts and deletes entries while keeping a plain list of the same keys. compare walks the tree
 * in order through check, which verifies parent links, item counts, the cached last item, balance
 * fields and AVL heights, and then matches the walk against the sorted list. run drives a key
 * sequence through inserts, exact and range cursors, and shuffled deletes until the tree is empty.
 */
package com.ibm.tspaces.server.tsmmdb;

import static org.junit.Assert.*;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.query.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * T-tree inserts and deletes (node splits, rotations, merges) checked against a sorted list.
 */
public class TTreeTest {

  /**
   * JUnit makes a new instance for each test, so the store, partition and key list start empty
   * every time.
   */
  TSMMDB db = new TSMMDB("TTree", null, null);
  Partition part = new Partition();
  List keys = new ArrayList();

  TTreeRoot tree(boolean unique) throws Exception {
    // Installs part as the only partition, so MMTupleID(0, slot) resolves through db.fetchTuple.
    db._partTable[0] = part;
    db._partCount = 1;
    TTreeRoot t = new TTreeRoot(Object.class, "k", db, unique);
    t._indexName = "k";
    return t;
  }

  MMTupleID store(int slot, int key) throws Exception {
    part.store(slot, new Tuple(new Field("k", new Integer(key))));
    return new MMTupleID(0, slot);
  }

  /** AVL shape, balance fields, parent links, cached maxima; returns the height. */
  int check(TTreeNode n, TTreeNode parent, List out) {
    if (n == null)
      return 0;
    assertSame(parent, n._parent);
    int l = check(n._leftChild, n, out);
    assertTrue(n._itemCount > 0 && n._itemCount <= TTreeRoot._MAX_ITEMS);
    // A node holds its items in slots _MIN through _itemCount, and this adds them in order between
    // the left and right subtrees.
    for (int i = TTreeRoot._MIN; i <= n._itemCount; i++)
      out.add(db.fetchTuple(n._element[i]).toString());
    assertSame(n._element[n._itemCount], n._element[TTreeRoot._MAX]);
    int r = check(n._rightChild, n, out);
    assertTrue(Math.abs(r - l) <= 1);
    // The balance field is right height minus left height.
    assertEquals(r - l, n._balance);
    return Math.max(l, r) + 1;
  }

  void compare(TTreeRoot t) throws Exception {
    List inTree = new ArrayList();
    check(t._root, null, inTree);
    List expected = new ArrayList();
    Collections.sort(keys);
    for (int i = 0; i < keys.size(); i++)
      expected.add(new Tuple(new Field("k", (Integer) keys.get(i))).toString());
    assertEquals(expected, inTree);
    assertEquals(keys.size(), t.getItemCount());
  }

  void run(int[] order, int modulo) throws Exception {
    TTreeRoot t = tree(false);
    Random r = new Random(7);
    List ids = new ArrayList();
    int maxNodes = 0;
    for (int i = 0; i < order.length; i++) {
      // Integer.MAX_VALUE leaves the keys 0 to 2999 as they are, while 400 folds them so that
      // duplicates occur.
      int key = order[i] % modulo;
      ids.add(store(i, key));
      t.tTreeInsert((MMTupleID) ids.get(i));
      keys.add(new Integer(key));
      // A full check runs only on every 37th insert, since compare walks the whole tree.
      if (i % 37 == 0)
        compare(t);
      maxNodes = Math.max(maxNodes, t.getNodeCount());
    }
    compare(t);
    // More than 20 nodes shows that splits, and so rotations, took place.
    assertTrue(maxNodes > 20);
    // exact and range cursors
    int n = 0;
    for (ScanBlock s = t.openScanBlock(new Integer(5)); s.getNextTuple() != null; n++) ;
    assertEquals(Collections.frequency(keys, new Integer(5)), n);
    n = 0;
    // Range excludes both bounds, so Range(5,9) should count keys 6, 7 and 8.
    for (ScanBlock s = t.openScanBlock(new Range(new Integer(5), new Integer(9))); s.getNextTuple() != null; n++) ;
    int e = 0;
    for (int k = 6; k < 9; k++)
      e += Collections.frequency(keys, new Integer(k));
    assertEquals(e, n);
    // A fixed seed keeps the delete order the same from run to run.
    Collections.shuffle(ids, r);
    for (int i = 0; i < ids.size(); i++) {
      MMTupleID id = (MMTupleID) ids.get(i);
      t.tTreeDelete(id);
      // The key is read before part.remove frees the slot, and List.remove(Object) drops one
      // occurrence of a duplicate.
      keys.remove(((Field) db.fetchTuple(id).getField(0)).getValue());
      part.remove(id._offset);
      // Every delete among the last 70 is checked, where merges empty the tree.
      if (i % 29 == 0 || ids.size() - i < 70)
        compare(t);
    }
    assertNull(t._root);
  }

  @Test
  public void ascendingInsertsRotateAndRandomDeletesMerge() throws Exception {
    int[] order = new int[3000];
    for (int i = 0; i < order.length; i++)
      order[i] = i;
    run(order, Integer.MAX_VALUE);
  }

  @Test
  public void randomInsertsWithDuplicatesAndDeletes() throws Exception {
    Random r = new Random(3);
    int[] order = new int[2500];
    for (int i = 0; i < order.length; i++)
      order[i] = r.nextInt(400);
    run(order, 400);
  }

  @Test
  public void uniqueIndexRefusesADuplicate() throws Exception {
    TTreeRoot t = tree(true);
    t.tTreeInsert(store(0, 1));
    t.tTreeInsert(store(1, 2));
    try {
      // A unique tree must refuse the second key 1 and leave the count at 2.
      t.tTreeInsert(store(2, 1));
      fail("duplicate accepted");
    } catch (TSMMDBIndexException e) {
    }
    assertEquals(2, t.getItemCount());
  }
}
