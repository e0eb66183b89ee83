package com.ibm.tspaces.server.tsmmdb;

/**
 * A T-tree node: up to 60 MMTupleIDs in key order in slots _MIN.._itemCount. Slot _MAX holds the
 * node maximum (it is the last item itself when the node is full).
 */
class TTreeNode {
  TTreeNode _parent;
  TTreeNode _leftChild;
  TTreeNode _rightChild;
  int _balance;
  int _itemCount;
  MMTupleID[] _element = new MMTupleID[TTreeRoot._MAX + 1];

  TTreeNode(TTreeNode parent, MMTupleID id) {
    initializeTNode(parent, id);
  }

  void initializeTNode(TTreeNode parent, MMTupleID id) {
    _parent = parent;
    _leftChild = null;
    _rightChild = null;
    _balance = TTreeRoot._EVEN;
    _itemCount = 1;
    _element[TTreeRoot._MIN] = id;
    _element[TTreeRoot._MAX] = id;
  }

  int tNodeCount() {
    return _itemCount;
  }

  int tNodeTotalCount() {
    return _itemCount + (_leftChild == null ? 0 : _leftChild.tNodeTotalCount())
        + (_rightChild == null ? 0 : _rightChild.tNodeTotalCount());
  }

  boolean tNodeRoomAvail() {
    return _itemCount < TTreeRoot._MAX_ITEMS;
  }

  void tNodeEnterEnd(MMTupleID id) {
    _element[++_itemCount] = id;
    tNodeResetMaxElement();
  }

  /** Inserts id at slot q+1. */
  void tNodeEnterRight(MMTupleID id, int q) {
    for (int i = _itemCount; i > q; i--)
      _element[i + 1] = _element[i];
    _element[q + 1] = id;
    _itemCount++;
    tNodeResetMaxElement();
  }

  /** For a full node: drops slot _MIN (saved by the caller) and puts id at slot q. */
  void tNodeEnterLeft(MMTupleID id, int q) {
    for (int i = TTreeRoot._MIN + 1; i <= q; i++)
      _element[i - 1] = _element[i];
    _element[q] = id;
    tNodeResetMaxElement();
  }

  MMTupleID tNodeData(int slot) {
    return _element[slot];
  }

  Object tNodeGetElement(int slot) {
    return _element[slot];
  }

  void tNodeUpdate() {
    tNodeResetMaxElement();
  }

  void newTNodeAdded(TTreeRoot root, TTreeNode child, MMTupleID id) {
  }

  void tNodeResetMaxElement() {
    if (_itemCount > 0)
      _element[TTreeRoot._MAX] = _element[_itemCount];
  }

  void tNodeDeleteElement(int q) {
    for (int i = q; i < _itemCount; i++)
      _element[i] = _element[i + 1];
    _itemCount--;
  }

  /** Shifts slots _MIN..k one slot right. */
  void tNodeSlideRight(int k) {
    for (int i = k; i >= TTreeRoot._MIN; i--)
      _element[i + 1] = _element[i];
  }

  void tNodeDecrCount() {
    --_itemCount;
  }

  /** Absorbs the right leaf child t; the balance is kept for the caller's rebalancing. */
  void tNodeMergeUp(TTreeRoot root, TTreeNode t) {
    for (int i = TTreeRoot._MIN; i <= t._itemCount; i++)
      _element[++_itemCount] = t._element[i];
    tNodeResetMaxElement();
    _rightChild = null;
    root.freeTTreeNode(t);
  }

  /**
   * Called on p's parent: p's items go after those of its left leaf child t, and t takes p's
   * place (and balance) below this node; p is freed.
   */
  void tNodeMergeLeftChild(TTreeRoot root, TTreeNode p, TTreeNode t) {
    for (int i = TTreeRoot._MIN; i <= p._itemCount; i++)
      t._element[++t._itemCount] = p._element[i];
    t.tNodeResetMaxElement();
    if (_leftChild == p)
      _leftChild = t;
    else
      _rightChild = t;
    t._parent = this;
    t._balance = p._balance;
    root.freeTTreeNode(p);
  }

  /** The next node in key order, or null. */
  static TTreeNode successor(TTreeNode n) {
    if (n._rightChild != null) {
      n = n._rightChild;
      while (n._leftChild != null)
        n = n._leftChild;
      return n;
    }
    while (n._parent != null && n._parent._rightChild == n)
      n = n._parent;
    return n._parent;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("(");
    if (_leftChild != null)
      sb.append(_leftChild).append(' ');
    sb.append('[');
    for (int i = TTreeRoot._MIN; i <= _itemCount; i++)
      sb.append(i > TTreeRoot._MIN ? " " : "").append(_element[i]);
    sb.append("] b=").append(_balance);
    if (_rightChild != null)
      sb.append(' ').append(_rightChild);
    return sb.append(')').toString();
  }
}
