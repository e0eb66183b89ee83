package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

/**
 * AVL-balanced T-tree index of MMTupleIDs, ordered by the key member described by _keySpec. Node
 * slots are numbered _MIN..item count, and slot _MAX is read as the node's maximum.
 */
public class TTreeRoot {
  int _nodeCount = 0;
  int _itemCount = 0;
  int _vals = 0;

  TTreeNode _root;
  boolean _unique;

  KeySpec _keySpec;

  int _freeNodeCount;
  TTreeNode _freeList;

  static final int _MAX_FREE = 50;

  static final int _MAX_ITEMS = 60;  // per node
  /**
   * A delete refills a node holding _MIN_ITEMS items or fewer from the node below it.
   */
  static final int _MIN_ITEMS = 58;  // per node

  static final int _LEFT_LONGER = -1;
  static final int _EVEN = 0;
  static final int _RIGHT_LONGER = 1;
  static final int _MIN = 1;
  static final int _MAX = _MAX_ITEMS;
  /**
   * Side tags for the delete walk; distinct from the balance values.
   */
  static final int _LEFT = 77;
  static final int _RIGHT = 88;
  static final int _DESCENDING_ORDER = 111;
  static final int _ASCENDING_ORDER = 222;

  TSMMDB _tsMMDB;
  String _indexName;

/*** Start HELPER ROUTINES ***/
  public int getNodeCount() {
    return _nodeCount;
  }

  public int getItemCount() {
    return _itemCount;
  }

  /**
   * Counts by walking the nodes, unlike getItemCount's running counter; delete compares the two.
   */
  public int getTotalItemCount() {
    return _root.tNodeTotalCount();
  }

  public KeySpec getKeySpec() {
    return _keySpec;
  }

  /**
   * The free list is threaded through _parent. Beyond _MAX_FREE (50) nodes, freed nodes are simply
   * dropped.
   */
  public void freeTTreeNode(TTreeNode node) {
    if (_freeNodeCount < _MAX_FREE) {
      node._parent = _freeList;
      _freeList = node;
      ++_freeNodeCount;
    }
  }

  /**
   * Reuses a free-list node when one exists. A nonzero count with an empty list means the two have
   * diverged.
   */
  private TTreeNode newTTreeNode(TTreeNode parent, MMTupleID ID) throws TSMMDBException {
    TTreeNode newNode;
    if (_freeNodeCount > 0) {
      if (_freeList == null) {
        throw new TSMMDBIndexException("Problem with freelist");
      }
      newNode = _freeList;
      _freeList = _freeList._parent;
      newNode.initializeTNode(parent, ID);
      --_freeNodeCount;
    } 
    else {
      newNode = new TTreeNode(parent, ID);
    }
    ++_nodeCount;
    return newNode;
  }

  // Constructor
  // Preconditions: user has identified the member in the superTuple which will interpret as a key
  public TTreeRoot(Class memberType, String memberName, TSMMDB tsMMDB, boolean isUnique) throws TupleSpaceException {
    _tsMMDB = tsMMDB;
    _root = null;
    _unique = isUnique;
    _freeNodeCount = 0;
    _freeList = null;
    _keySpec = new KeySpec(memberType, _tsMMDB, memberName);
  }

/*** End HELPER ROUTINES ***/


/*** Start INSERT SUBROUTINES AND METHODS ***/
  // Inserts Tuple into recipient TTreeRoot, given a known MMTupleID
  // Preconditions: new MMTupleID
  public void tTreeInsert(MMTupleID ID) throws TSMMDBException, TupleSpaceException {
    String here = "tTreeInsert";

    TTreeNode p;

    if ((p = _root) == null) { // special case

      _root = newTTreeNode(null, ID);

    } else {
      // Every break Insert skips rebalancing because no node was added, so no height changed.
      Insert: {

        TTreeNode t = _root;

        Object value = _keySpec.getKeyValue(ID); 
        // A duplicate in a unique index throws before anything changes, so the tree and _itemCount
        // are untouched.
        SearchStruct d = tTreeSearch(value); /* Could short-circuit here */

        /* if we find a dup in a unique index, we failed */
    
        if (_unique && d._found) 
          throw new TSMMDBIndexException("TTreeRoot: Duplicate Index Item in Unique index: "+_indexName);

        TTreeNode g = d._markNode;

        p = d._overFlowNode;
        int q = d._mark;
        // _vals rises only for keys not already present; nothing here lowers it.
        if (!d._found)
          ++_vals;

        if (g == null) { /* New minimum or new maximum */
  
          // A full node gets a new right child holding ID alone, which may raise the height and
          // needs rebalancing.
          if (p.tNodeCount() < _MAX) {
      
            /* there is room - simple insert */
            p.tNodeEnterEnd(ID);
            // skips past adjusting balance and re-balancing because
            // balance wouldn't change
            break Insert;
          } else { /* make a new Node 'cause p is full */
    
            p._rightChild = newTTreeNode(p, ID);

            /* skip to adjusting balance and re-balancing */
            p = p._rightChild;
          }

        } else if ( g != p ) {

          // q below _MIN means value is smaller than g's first key, so it belongs after p's
          // maximum rather than inside g.
          if (q < (_MIN)) { // make sure we update min values
            p.tNodeUpdate();
            if (p.tNodeCount() < _MAX) {
      
              /* there is room - simple insert */
              p.tNodeEnterEnd(ID);
              break Insert;

            } else { 
    
              p._rightChild = newTTreeNode(p, ID);
              p.newTNodeAdded(this, p._rightChild, ID);

              /* skip to adjusting balance and re-balancing */
              p = p._rightChild;

            }
          } else { // q >= _MIN 
 
            if (g.tNodeRoomAvail()) { 
    
              g.tNodeEnterRight(ID, q); 
              break Insert;

            } else { 
      
              // g is full, so its minimum (slot _MIN) is pushed out to make room for ID, and that
              // carried item goes to the end of p, which holds the keys just below g.
              MMTupleID carryID;
              if (q < _MIN) {
                carryID = ID;
              } else {
                carryID = g.tNodeData(_MIN);
                g.tNodeEnterLeft(ID, q);
              }

              if (p.tNodeRoomAvail()) {
      
                /* and here its just left end again */
                p.tNodeEnterEnd(carryID); 
                break Insert;

              } else { /* make a new Node 'cause p is full */
    
                p._rightChild = newTTreeNode(p, carryID);
                p.newTNodeAdded(this, p._rightChild, carryID);

                p = p._rightChild;
              } /* if (p.tNodeRoomAvail) */
            } // if g.tNodeRoomAvail

          } // if q < _MIN

        } else { /* p is the node we are interested in. */ 
    
          // p == g
          if (p.tNodeRoomAvail()) {
    
            p.tNodeEnterRight(ID, q); 
            break Insert;

          } else { 
      
            // Same eviction as above, but p has no left child, so the evicted minimum starts a new
            // left child holding it alone.
            MMTupleID carryID;
            if (q < _MIN) {
              carryID = ID;
            } else {
              carryID = p.tNodeData(_MIN);
              p.tNodeEnterLeft(ID, q);
            }
            p._leftChild = newTTreeNode(p, carryID);
            p.newTNodeAdded(this, p._leftChild, carryID);

            p = p._leftChild;
          }
        }    
  
        /**** adjusting balance, and re-balancing ****/

        // p is the new kid that just got added
        TTreeNode parent;
        // Walk up from the new node. Stop once a parent becomes even, because that subtree's
        // height did not grow, or after one rotation, which restores the height it had before the
        // insert.
        Recalc:
        while ((parent = p._parent) != null) {
          if (parent._leftChild == p) /* we are on the left side */
          {
            /* and we now need to recalc the balance */
            switch (parent._balance) {
              case _RIGHT_LONGER : /* we are now even */
                parent._balance = _EVEN;
                break Recalc;
              case _EVEN : /* we are now one left of right*/
                parent._balance = _LEFT_LONGER;
                p = parent;
                break;
              case _LEFT_LONGER:
              default:
          
                // need to rotate something! 
                TTreeNode s = parent._leftChild;
  
                if (s._balance == _LEFT_LONGER) {
                  // single rotation
                  s._parent = parent._parent;

                  if (s._parent == null) {  // very high in tree
                    _root = s;
                  } else if (s._parent._leftChild == parent) {
                    s._parent._leftChild = s;
                  } else {
                    s._parent._rightChild = s;
                  }

                  parent._leftChild = s._rightChild; 
                  if (s._rightChild != null) { // s might have no children
                    s._rightChild._parent = parent;
                  }

                  s._rightChild = parent;
                  parent._parent = s;

                  // adjust balances
                  parent._balance = _EVEN;
                  s._balance = _EVEN;
                } else {
                  // double rotation
                  TTreeNode ps = s._rightChild;
              
                  ps._parent = parent._parent;

                  if (ps._parent == null) { // very high in tree
                    _root = ps;
                  } else if (ps._parent._leftChild == parent) {
                    ps._parent._leftChild = ps;
                  } else {
                    ps._parent._rightChild = ps;
                  }

                  // Need to move what was in parent into node (moved 2 keys)
                  if (ps._leftChild == ps._rightChild) {
                    for (int i = _MIN; i < parent._itemCount; ++i) 
                      ps._element[i + 1] = parent._element[i];

                    ps._itemCount = parent._itemCount;

                    ps.tNodeResetMaxElement();
                    parent._element[_MIN] = parent._element[parent._itemCount];
                    parent._itemCount = _MIN;
                    parent.tNodeResetMaxElement();
                  }

                  s._rightChild = ps._leftChild;
                  if (ps._leftChild != null) {
                    ps._leftChild._parent = s;
                  }

                  parent._leftChild = ps._rightChild;
                  if (ps._rightChild != null) {
                    ps._rightChild._parent = parent;
                  }

                  ps._leftChild = s;
                  s._parent = ps;

                  ps._rightChild = parent;
                  parent._parent = ps;

                  // adjust balances
                  parent._balance = (ps._balance == _LEFT_LONGER ? _RIGHT_LONGER : _EVEN);
                  s._balance = (ps._balance == _RIGHT_LONGER ? _LEFT_LONGER : _EVEN);

                  s = ps;
                } /* single/double rotation */

                // adjust balance for nodes in between
                s._balance = _EVEN;
                break Recalc;
            } // switch left

          } else {
            /* we are on the right side of the parent */
            switch (parent._balance) {
              // Any balance value other than the three known ones is treated as right-longer and
              // rotates.
              case _RIGHT_LONGER : /* we need to roll something */
              default:

                // Need to rotate something.
                TTreeNode s = parent._rightChild;

                if (s._balance == _RIGHT_LONGER) {
                  // single rotation
                  // Note: first, s becomes the temporary new root, not the
                  //       final old root
                  s._parent = parent._parent;

                  if (s._parent == null) { // very high in tree
                    _root = s;
                  } else if (s._parent._leftChild == parent) {
                    s._parent._leftChild = s;
                  } else {
                    s._parent._rightChild = s;
                  }

                  parent._rightChild = s._leftChild;
                  if (s._leftChild != null) {  // s might have no children
                    s._leftChild._parent = parent;
                  }

                  s._leftChild = parent;
                  parent._parent = s;

                  // adjust balances
                  parent._balance = _EVEN;
                  s._balance = _EVEN;
                } else {
                  // double rotation
                  TTreeNode ps = s._leftChild;
              
                  ps._parent = parent._parent;

                  if (ps._parent == null) { // very high in tree
                    _root = ps;
                  } else if (ps._parent._leftChild == parent) {
                    ps._parent._leftChild = ps;
                  } else {
                    ps._parent._rightChild = ps;
                  }

                  // Need to move what was in parent into node (moved 2 keys)
                  if (ps._leftChild == ps._rightChild) {
                    for (int i = _MIN; i < s._itemCount; ++i)
                      ps._element[i + 1] = s._element[i];

                    ps._itemCount = s._itemCount;
                    ps.tNodeResetMaxElement();
                    s._element[_MIN] = s._element[s._itemCount];
                    s._itemCount = _MIN;
                    s.tNodeResetMaxElement();
                  }

                  s._leftChild = ps._rightChild;
                  if (ps._rightChild != null) {
                    ps._rightChild._parent = s;
                  }

                  parent._rightChild = ps._leftChild;
                  if (ps._leftChild != null) {
                    ps._leftChild._parent = parent;
                  }

                  ps._rightChild = s;
                  s._parent = ps;

                  ps._leftChild = parent;
                  parent._parent = ps;

                  // adjust balances
                  parent._balance = (ps._balance == _RIGHT_LONGER ? _LEFT_LONGER : _EVEN);
                  s._balance = (ps._balance == _LEFT_LONGER ? _RIGHT_LONGER : _EVEN);

                  s = ps;
                } /* single/double rotation */

                // adjust balance for nodes in between
                s._balance = _EVEN;
                break Recalc;

              case _EVEN : /* we are now one right of left*/
                parent._balance = _RIGHT_LONGER;
                // continue checking back up the tree
                p = parent;
                break;
              case _LEFT_LONGER: /* we are now even */
                parent._balance = _EVEN;
                break Recalc;
            } // switch right
          } // if leftChild
        } // while parent

      } // Insert
    }

    ++_itemCount;

  } // end TTreeInsert
/*** End of INSERT Subroutines and Methods ***/


/*** Start DELETE Subroutines and Methods ***/
  // Removes Tuple from recipient TTreeRoot, given a known MMTupleID
  public void tTreeDelete(MMTupleID ID) throws TSMMDBException, TupleSpaceException {
    TTreeNode p,t;
    TTreeNode s, g, parent, ps;

    int q;
    int lr = _RIGHT; // side of parent whose subtree got shorter
    int mergedCount;

    String here = "tTreeDelete";

    // Consistency check:
    if (_root != null && _itemCount != _root.tNodeTotalCount())
      throw new TSMMDBIndexException("Consistency violation : ");

    if ((t = _root) == null)
      throw new TSMMDBIndexException("No tree to search");

    p = _root;

    Object keyVal = _keySpec.getKeyValue(ID);

    /* Could short-circuit here to eliminate second search */
    SearchStruct d = tTreeSearch(keyVal);
    if (d == null)
      throw new TSMMDBIndexException("tTreeSearch returned null");

    if (! d._found) {
      Debug.out("searchStruct: mark "+d._mark+" marknode "+d._markNode+" overflow "+d._overFlowNode);
      throw new TSMMDBIndexException("tTreeSearch didn't find node - keyVal="+keyVal);
    }

    // If we have a duplicate count key, then tTreeSearch may not find the exact node
    // with the requested TID.
    // Therefore we must now look more carefully.
    if (!_unique) {
      d = SearchStruct.scanRightForTID(d, ID, keyVal, this);
      if (! d._found)
        throw new TSMMDBIndexException("The TID to be deleted was not found");
    }

    p = d._overFlowNode;
    g = d._markNode;
    q = d._mark;

    Delete: {
      if (g == p) { 
        // simple delete - if the node still has items, we are done
        p.tNodeDeleteElement(q);

        // _nodeCount is lowered here because freeTTreeNode only recycles and does not touch it.
        // When p was the root, parent stays null and the rebalance loop is skipped.
        if (p._rightChild == null) {

          if (p.tNodeCount() > 0) {
            p.tNodeResetMaxElement();
            break Delete;
          }

          if ((parent = p._parent) != null) {

            if (parent._leftChild == p) {
              parent._leftChild = null;
              lr = _LEFT;
            }
            else {
              parent._rightChild = null;
              lr = _RIGHT;
            }

          } else {
            _root = null;
          }
          --_nodeCount;
          freeTTreeNode(p);
        } else {
          // Merge the right child into p only if both fit in one node. Example: 10+45=55 fits and
          // merges; 20+45=65 exceeds 60 and both stay.
          t = p._rightChild;  // reusing variable
          mergedCount = p.tNodeCount() + t.tNodeCount();
          if (mergedCount > _MAX_ITEMS) {
            p.tNodeResetMaxElement();
            break Delete;
          }
          p.tNodeMergeUp(this, t);
          --_nodeCount;
          lr = _RIGHT;
          parent = p;
        }

      } else { // This delete is not a simple delete (i.e., from one node).

        // More than _MIN_ITEMS (58) items: g can lose one without being refilled.
        if (g.tNodeCount() > _MIN_ITEMS) {

          // Even though we're not at the borderline for merging, we have to
          // at least reset MIN and MAX.
          g.tNodeDeleteElement(q);
          g.tNodeResetMaxElement();

          break Delete;
        }

        /* g is half empty: close the gap in g and take p's max element as g's new min */
        g.tNodeSlideRight(q-1);
        g._element[_MIN] = p._element[_MAX];
        g.tNodeResetMaxElement();

        p.tNodeDecrCount();

        if (p._leftChild == null) {

          if (p.tNodeCount() > 0) {
            p.tNodeResetMaxElement();
            break Delete;
          }

          // _itemCount is lowered only at the end of the delete, so the checks inside compare
          // against _itemCount - 1.
          if (_root != null && (_itemCount - 1) != _root.tNodeTotalCount()) // debug consistency
            throw new TSMMDBIndexException("Consistency violation : ");

          parent = p._parent;

          // p lies inside g's subtree, so it always has a parent here.
          if (parent._leftChild == p) {
            parent._leftChild = null;
            lr = _LEFT;
          }
          else {
            parent._rightChild = null;
            lr = _RIGHT;
          }

          --_nodeCount;

          if (_root != null && (_itemCount - 1) != _root.tNodeTotalCount()) // debug consistency
            throw new TSMMDBIndexException("Consistency violation : ");

          freeTTreeNode(p);

        } else { // p._leftChild != null
          t = p._leftChild;  // reusing variable
          // Same limit as the right-child merge: combined counts above _MAX_ITEMS leave both nodes
          // as they are.
          mergedCount = p.tNodeCount() + t.tNodeCount();
          if (mergedCount > _MAX_ITEMS) {
            p.tNodeResetMaxElement();
            break Delete;
          }
          p._parent.tNodeMergeLeftChild(this, p, t);
          --_nodeCount;
          parent = t;
          lr = _LEFT;

          if (_root != null && (_itemCount - 1) != _root.tNodeTotalCount()) // debug consistency
            throw new TSMMDBIndexException("Consistency violation : ");
        }

      }

      // Consistency check:
      if (_root != null && (_itemCount - 1) != _root.tNodeTotalCount())
        throw new TSMMDBIndexException("Consistency violation : ");

      // Rebalance as required, walking up from parent whose lr side got shorter
      while (parent != null) {

        if (lr == _LEFT) {
          /* the left side got shorter */
          if (parent._balance == _LEFT_LONGER) {
            parent._balance = _EVEN;
            s = parent;
          } else {
            if (parent._balance == _EVEN) {
              parent._balance = _RIGHT_LONGER;
              break;
            }

            t = parent._rightChild; // reusing variable
            // The sibling t does not lean toward the shortened side. If t was even, the rotated
            // subtree keeps its height and the walk ends.
            if (t._balance != _LEFT_LONGER)  {
              // single rotation
              s = t;
              g = parent._parent; // reusing variable
              s._parent = g;
              if (g == null) {
                _root = s;
              } else if (g._leftChild == parent) {
                g._leftChild = s;
              } else {
                g._rightChild = s;
              }

              parent._rightChild = s._leftChild;
              if (s._leftChild != null) { // s might have no children
                s._leftChild._parent = parent;
              }

              s._leftChild = parent;
              parent._parent = s;

              // adjust balances
              if (t._balance == _EVEN) {
                s._balance = _LEFT_LONGER;
                break;
              }
              s._balance = _EVEN;
              parent._balance = _EVEN;
            } else {
              // double rotation
              ps = t._leftChild;

              g = parent._parent; // reusing variable
              ps._parent = g;
              if (g == null) {
                _root = ps;
              } 
              else if (g._leftChild == parent)
                g._leftChild = ps;
              else
                g._rightChild = ps;

              t._leftChild = ps._rightChild;
              if (ps._rightChild != null)
                ps._rightChild._parent = t;

              parent._rightChild = ps._leftChild;
              if (ps._leftChild != null)
                ps._leftChild._parent = parent;

              ps._rightChild = t;
              t._parent = ps;
              ps._leftChild = parent;
              parent._parent = ps;

              // adjust balance (requires new ps->leftchild and new ps->rightchild)
              parent._balance = (ps._balance == _RIGHT_LONGER ? _LEFT_LONGER : _EVEN);
              t._balance = (ps._balance == _LEFT_LONGER ? _RIGHT_LONGER : _EVEN);
              ps._balance = _EVEN;
              s = ps;
            }
          }

        } else {
          /* the right side got shorter */
          if (parent._balance == _RIGHT_LONGER) {
            parent._balance = _EVEN;
            s = parent;
          } else {
            if (parent._balance == _EVEN) {
              parent._balance = _LEFT_LONGER;
              break;
            }

            t = parent._leftChild; // reusing variable
            if (t._balance != _RIGHT_LONGER) {
              // single rotation
              s = t;
              g = parent._parent; // reusing variable
              s._parent = g;
              if (g == null) {
                _root = s;
              } else if (g._leftChild == parent) {
                g._leftChild = s;
              } else {
                g._rightChild = s;
              }

              parent._leftChild = s._rightChild;
              if (s._rightChild != null) {
                s._rightChild._parent = parent;
              }

              s._rightChild = parent;
              parent._parent = s;

              // adjust balances
              if (t._balance == _EVEN) {
                s._balance = _RIGHT_LONGER;
                break;
              }
              parent._balance = _EVEN;
              s._balance = _EVEN;
            } else {
              // double rotation
              ps = t._rightChild;

              g = parent._parent; // reusing variable
              ps._parent = g;
              if (g == null) {
                _root = ps;
              } else if (g._leftChild == parent) {
                g._leftChild = ps;
              } else {
                g._rightChild = ps;
              }

              t._rightChild = ps._leftChild;
              if (ps._leftChild != null) {
                ps._leftChild._parent = t;
              }

              parent._leftChild = ps._rightChild;
              if (ps._rightChild != null) {
                ps._rightChild._parent = parent;
              }

              ps._leftChild = t;
              t._parent = ps;
              ps._rightChild = parent;
              parent._parent = ps;

              // adjust balance (requires new ps->leftchild and new ps->rightchild)
              parent._balance = (ps._balance == _LEFT_LONGER ? _RIGHT_LONGER : _EVEN);
              t._balance = (ps._balance == _RIGHT_LONGER ? _LEFT_LONGER : _EVEN);
              s = ps;
              ps._balance = _EVEN;
            }
          }
        }

        // move one level up the tree
        if ((parent = s._parent) != null) {
          if (parent._leftChild == s) {
            lr = _LEFT;
          } else {
            lr = _RIGHT;
          }
        }
      }
    }


    // We just deleted an item, so decrease our count.
    // Do this here so we can verify consistency!
    --_itemCount;

    // Consistency check:
    if (_root != null && _itemCount != _root.tNodeTotalCount())
      throw new TSMMDBIndexException("Consistency violation : ");

  }
/*** End DELETE Subroutines and Methods ***/

  /* Searches for an item in the tTree, given an Object.
   * Preconditions: The object given must match the type specified in the KeySpec.
   *
   * Postconditions: Returns a SearchStruct containing information about the node where
   * the requested item is, or most likely to be if not found. */
  public SearchStruct tTreeSearch(Object value) throws
	TupleSpaceException {
    int low = _MIN;
    int q = 0;

    TTreeNode theGLB = null;

    TTreeNode p = _root;

    if (p == null)
      return new SearchStruct(0, null, null, false);

    // Traverse starting from the root; theGLB is the last node whose
    // max element is not smaller than value.
    while (true) {
      // Need to compare p._maxEl vs. value
      if (_keySpec.compare(value, p._element[_MAX]) == 1) {
        if (p._rightChild != null) {
          p = p._rightChild;
          continue;
        } 
      } 
      else {
        theGLB = p;
        if (p._leftChild != null) {
          p = p._leftChild;
          continue;
        } 
      }
      break;
    }

    SearchStruct found;
    // theGLB is null only when value exceeded every max on the path; q stays 0 and p is the last
    // node visited.
    if (theGLB != null) {
      q = theGLB._itemCount;
      int result;

      // Binary search.
      if (_unique) 
      {
        // Unique index: on a miss q ends on the last slot whose key is below value, or 0 if value
        // is below the node's minimum. Example: keys 10,20,30 and value 25 end with q=2, so the
        // insert goes after slot 2; value 5 ends with q=0.
        do 
        {
          int middle = (low + q) >> 1;
          result = _keySpec.compare(value, theGLB.tNodeGetElement(middle));

          if (result == -1) {
            q = middle - 1;
          }
          else if (result == 1) 
          {
            low = middle + 1;
          }
          else
          {
            q = middle;
            break;
          }
        } while (low <= q);
      }
      else
      {
        // duplicates allowed: look for the leftmost matching element
        do 
        {
          int middle = (low + q) >> 1;
          result = _keySpec.compare(value, theGLB.tNodeGetElement(middle));
          
          if (result == 1) 
          {
            low = middle + 1;
          }
          else
          {
            if (middle == low)
            {
              if (result == 0)
              {
                q = middle;
                break;
              }
              else
              {
                q = middle - 1;
                break;
              }
            }
            else
            {
              q = middle;
            }
          }
        } while (low <= q);
      }
      // found reflects only the last comparison made in the binary search.
      found = new SearchStruct(q, theGLB, p, result == 0);
    }
    else 
    {
      found = new SearchStruct(q, null, p, false);
    }

    // q cannot exceed a node's item count, which is at most _MAX.
    if (q > _MAX)
      throw new TSMMDBIndexException("Index is greater than _MAX, I think that's bad.");

    return found;
  }


  public ScanBlock openScanBlock(Object value) throws TSMMDBException,
      TupleSpaceException {
    return new ScanBlock(value, this);
  }

  /* Returns a Vector of MMTupleID's for all tuples in the index which
   * match the Index Key value from content. */
  public Vector getAllOccurrences(SuperTuple content) throws TupleSpaceException,
      TSMMDBException {
    ScanBlock cursor = openScanBlock(_keySpec.getKeyValue(content));
    ResultTuple result = null;
    Vector tidList = new Vector();

    while ((result = cursor.getNextTuple()) != null) 
    {
      tidList.addElement(result._tupleID);
    }

    return tidList;
  }


  /**
   * In a non-unique index this returns the leftmost match in the bounding node, not a particular
   * tuple. Throws instead of returning null.
   */
  public MMTupleID tTreeFind(SuperTuple content) throws TSMMDBException, TupleSpaceException{
    Object  key = _keySpec.getKeyValue(content);
    SearchStruct s = tTreeSearch(key);
    if (s == null)
      throw new TSMMDBIndexException("tTreeSearch returned null SearchStruct");
     if (s._found) {
      return s._markNode._element[s._mark];
      }else throw new TSMMDBIndexException("Tuple not found in index");
   }
  public MMTupleID tTreeFind(Object key) throws TSMMDBException, TupleSpaceException{
    SearchStruct s = tTreeSearch(key);
    if (s == null)
      throw new TSMMDBIndexException("tTreeSearch returned null SearchStruct");
     if (s._found) {
      return s._markNode._element[s._mark];
      }else throw new TSMMDBIndexException("Tuple not found in index");
   }

  public String toString(){
    StringBuffer result = new StringBuffer();

    result.append("TTreeRoot: itemCount="+_itemCount+"; nodeCount="+_nodeCount+"; vals=" + _vals+"; ");
    if (_root != null)
      result.append(_root.toString());

    return result.toString();
  }
}
