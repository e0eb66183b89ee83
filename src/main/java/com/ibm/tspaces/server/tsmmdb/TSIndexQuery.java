/*
 * Answers a lookup on one named T-tree index, for an exact key or a Range, in two ways: apply()
 * scans the index for the key and locks each hit, while satisfiedBy() tests one given tuple
 * against the same key with the index's key comparator. config() must run before apply() or
 * size(), which throw while the index is unloaded. A client ID of "-1" defers loading, and
 * satisfiedBy() then fetches the index itself on first use. The space is locked in intention mode
 * before any tuple lock is taken, and that lock is given up again when nothing is returned.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.query.Range;

import java.io.Serializable;
import java.util.Vector;

public class TSIndexQuery implements TSQuery {

    String _indexName;
    Object _searchValue;
    SuperTuple _tuple;
    TTreeRoot _index = null;
    TSMMDB _db = null;
    String _clientID = null;
    boolean _single = false;
    int _lockMode;
    private boolean _configured = false;

    public TSIndexQuery(String indexName__, Object searchValue__) {
        _indexName = indexName__;
        _searchValue = searchValue__;
        _index = null;
        _db = null;
    }

    public void config(TSMMDB db_, String clientID_, int lockMode_)
            throws TSMMDBException {
        _db = db_;
        _lockMode = lockMode_;

        // With "-1", _index stays null and _clientID unset, so apply() and size() throw, and
        // _configured stays false so that satisfiedBy() loads the index later.
        if (clientID_ != null && clientID_.equals("-1")) {
            // defer configuration until query is executed
        } else {
            Object index = db_._indexManager.getIndex(_indexName);
            _index = null;
            // An entry that is not a TTreeRoot is treated the same as a missing index.
            if ((index != null) && (index instanceof TTreeRoot)) {
                _index = (TTreeRoot) index;
            }
            if (_index == null) {
                throw new TSMMDBException("Index not found : " + _indexName);
            }
            _clientID = clientID_;
            _configured = true;
        }
    }

    /**
     * Returns an approximation of the size of this query. Weighting order is
     * not specified.
     * 
     */
    public int size() throws TSMMDBException {

        if (_index == null) {
            throw new TSMMDBException("Query not configured");
        }

        // Guards the division below when the index holds no distinct values.
        if (_index._vals == 0) {
           return 1;
        }

        // Average entries per distinct key value: 10 items over 4 values gives 2, while 3 items
        // over 5 values gives 0, which is raised to 1 so the estimate is never zero.
        int avgRecords = (_index._itemCount / _index._vals);
        if (avgRecords < 1) {
            avgRecords = 1;
        }
        // generate reasonable size of this query
        return avgRecords;
    }

    /**
     * Scans the index for tuples with the search value and locks them.
     * 
     * @return vector of matching ResultTuples.
     */
    public Vector apply() throws TSMMDBException, LMAbortedException {
        if (_index == null) {
            throw new TSMMDBException("Query not configured");
        }

        Vector v = new Vector();
        ScanBlock scan = null;
        try {
            scan = _index.openScanBlock(_searchValue);
        } catch (TSMMDBIndexException e) {
            if (Debug.ON) {
                Debug.out(e);
            }
        } catch (TupleSpaceException e) {
            throw new TSMMDBException("Problem opening ScanBlock"
                    + e.getMessage());
        }
        ResultTuple next = null;

        // lock space
        if (_lockMode == LockManager._R_MODE) {
            // Read queries take the space in intention-read mode and all others in intention-write
            // mode, before any tuple lock is requested.
            _db.lock(_clientID, _db.getSpace(), LockManager._IR_MODE);
        } else {
            _db.lock(_clientID, _db.getSpace(), LockManager._IW_MODE);
        }

        while (scan != null && (next = scan.getNextTuple()) != null) {

            // ignore expired tuples
            if (next.getValue().isExpired()) {
                continue;
            }
            
            // A refused tuple lock leaves out only this tuple; the scan goes on with the next one.
            if (_db.lock(_clientID, _db.getSpace(), next._tupleID,
                    _lockMode)) {
                v.addElement(next);
                if (_single) {
                    break;
                }
            }
            if (Debug.ON) {
                Debug.out("TSIndexQuery: Candidate: "
                        + next.getValue());
            }
        }
        // if nothing was found, release the space lock if it is held in
        // intention mode
        if (v.size() == 0) {
            // The space lock is given up only when it is held in an intention mode; a space lock
            // in any other mode stays held.
            int mode = _db.testlock(_db.getSpace(), null);
            if ((mode == LockManager._IW_MODE)
                    || (mode == LockManager._IR_MODE)) {
                _db.unlock(_clientID, _db.getSpace());
            }
        }

        return v;

    }

    /**
     * Evaluates whether the supplied tuple <m>rt </m> satisfies the query
     * 
     * @param rt
     *            result tuple
     * @return true if the query is satisfied, false otherwise.
     */
    public boolean satisfiedBy(ResultTuple rt) {
        try {
            if (!_configured) {
                // this is a wildcard query, configure it now and
                // get underlying index
                Object index = _db._indexManager.getIndex(
                        _indexName);
                _index = null;
                if ((index != null) && (index instanceof TTreeRoot)) {
                    _index = (TTreeRoot) index;
                }
                if (_index == null) {
                    throw new TSMMDBException("Index not found : " + _indexName);
                }
                _configured = true;

            }
            // These two index names match on the structure name and the timestamp; any other name
            // is matched against fields of that name, and one passing field is enough.
            if (_indexName.equals("Structure Index")) {
                return this
                        .test(rt.getValue().structureName());
            } else if (_indexName.equals("TimeStamp Index")) {
                return this.test(new Long(rt.getValue()
                        .getTimeStamp()));
            } else {

                SuperTuple tuple = rt.getValue();
                for (int i = 0; i < tuple.numberOfFields(); i++) {
                    if (_indexName.equals(tuple.getField(i).getName())) {
                        Serializable fieldVal = tuple.getField(i).getValue();
                        if (this.test(fieldVal)) {
                            return true;
                        }
                    }
                }
            }
        }

        catch (TupleSpaceException e) {
            if (Debug.ON) {
                Debug.out(e);
            }
            return false;
        }

        return false;
    }

    private boolean test(Object val__) {

        int lowOp = 0, upOp = 0;

        boolean retval = false;

        if (!(_searchValue instanceof Range)) {
            if (_index._keySpec.compare(_searchValue, val__) == 0) {
                retval = true;
            }
        }

        else { // a range query
            // Bounds are exclusive, and a null bound is open: the value passes only when
            // compare(lower, val) returns exactly -1 and compare(upper, val) exactly 1. With lower
            // 5 and upper 10, the value 5 gives lowOp 0 and fails; with lower null, only the upper
            // test decides.
            Range r = (Range) _searchValue;
            if (r.getLower() == null) {
                lowOp = -1;
            } else {
                lowOp = _index._keySpec.compare(r.getLower(), val__);
            }

            if (r.getUpper() == null) {
                upOp = 1;
            } else {
                upOp = _index._keySpec.compare(r.getUpper(), val__);
            }

            if ((lowOp == -1) && (upOp == 1)) {
                retval = true;
            }

        }
        return retval;
    }

}
