package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.TupleSpaceException;

/**
 * Result of a T-tree search: the slot and node where a key is (or belongs), the node below it
 * that takes overflow, and whether the key was found.
 */
public class SearchStruct {
  int _mark;
  TTreeNode _markNode;
  TTreeNode _overFlowNode;
  boolean _found;

  SearchStruct(int mark, TTreeNode markNode, TTreeNode overFlowNode, boolean found) {
    _mark = mark;
    _markNode = markNode;
    _overFlowNode = overFlowNode;
    _found = found;
  }

  /**
   * Walks right from the leftmost match in d across the items with key keyVal until the item id.
   * The overflow node of the result is the rightmost node of that node's left subtree, or the
   * node itself when it has no left child.
   */
  static SearchStruct scanRightForTID(SearchStruct d, MMTupleID id, Object keyVal, TTreeRoot root)
      throws TSMMDBException, TupleSpaceException {
    TTreeNode n = d._markNode;
    int slot = d._mark;
    while (n != null) {
      if (slot > n._itemCount) {
        n = TTreeNode.successor(n);
        slot = TTreeRoot._MIN;
        continue;
      }
      MMTupleID e = n._element[slot];
      if (e.equals(id)) {
        TTreeNode p = n;
        if (p._leftChild != null) {
          p = p._leftChild;
          while (p._rightChild != null)
            p = p._rightChild;
        }
        return new SearchStruct(slot, n, p, true);
      }
      if (root._keySpec.compare(keyVal, e) != 0)
        break;
      slot++;
    }
    return new SearchStruct(0, null, null, false);
  }
}
