package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;
import com.ibm.tspaces.query.Range;
import com.ibm.tspaces.server.TSDB;

import java.io.Serializable;
import java.util.Vector;

/**
 * Answers a lookup on one named index, either an exact key or a Range. Each hit must also pass
 * TSDB.isCandidate against the template tuple before it is locked and returned.
 */
public class TSIndexMatchQuery implements TSQuery {

    String _indexName;
    Object _searchValue;
    SuperTuple _tuple;
    TTreeRoot _index = null;
    TSMMDB _db = null;
    String _clientID = null;
    boolean _single = false;
    int _lockMode;
    private boolean _configured = false;

    public TSIndexMatchQuery(String indexName__, Object searchValue__,
            SuperTuple tuple__, boolean single__) {
        _indexName = indexName__;
        _searchValue = searchValue__;
        _tuple = tuple__;
        _index = null;
        _db = null;
        _single = single__;
        if (Debug.ON) {
            Debug.out("TSIndexMatchQuery: " + indexName__ + ";"
                    + searchValue__ + ";" + tuple__);
        }

    }

    public void config(TSMMDB db_, String clientID_, int lockMode_)
            throws TSMMDBException {
        _db = db_;
        _lockMode = lockMode_;

        // A client ID of "-1" leaves _index null and _clientID unset. apply() then throws, and so
        // does size() unless _single is set, until satisfiedBy loads the index.
        if (clientID_ != null && clientID_.equals("-1")) {
            // defer configuration until query is executed
        } else {
            Object index = db_._indexManager.getIndex(_indexName);
            _index = null;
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

        // A single-result query reports 1 before the configuration check, so it can be sized even
        // while unconfigured.
        if (_single) {
            return 1;
        }

        if (_index == null) {
            throw new TSMMDBException("Query not configured");
        }

        // Guards the division below when the index holds no distinct values.
        if (_index._vals == 0) {
           return 1;
        }

        // Average hits per key, floored at 1. For example, 10 items over 4 values gives 2, and 3
        // items over 5 values gives 0, which is raised to 1.
        int avgRecords = (_index._itemCount / _index._vals);
        if (avgRecords < 1) {
            avgRecords = 1;
        }

        // generate reasonable size of this query
        return avgRecords;
    }

    /**
     * Scans the index for tuples matching the search value and the template
     * and locks them.
     * 
     * @return vector of matching ResultTuples.
     */
    public Vector apply() throws TSMMDBException, LMAbortedException {
        if (_index == null) {
            Debug.out(0,
                    "TSIndexMatchQuery.apply(): Query not configured");
            throw new TSMMDBException("Query not configured");
        }

        Vector v = new Vector();
        ScanBlock scan = null;
        try {
            // An index error is logged and swallowed, leaving scan null. The loop is then skipped
            // and an empty vector is returned, after the space lock is taken and released.
            scan = _index.openScanBlock(_searchValue );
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
            // The space is locked before any tuple lock, even when the scan could not be opened.
            _db.lock(_clientID, _db.getSpace(), LockManager._IR_MODE);
        } else {
            _db.lock(_clientID, _db.getSpace(), LockManager._IW_MODE);
        }

        while (scan != null && (next = scan.getNextTuple()) != null) {

            // check whether this is a match
            if (TSDB.isCandidate(next.getValue(), _tuple)) {
                if (Debug.ON) {
                    Debug.out(2, "TSIndexMatchQuery: Candidate: "
                            + next.getValue());
                }
                // A tuple whose lock is refused is skipped, not retried. A single query stops at
                // the first tuple it manages to lock.
                if (_db.lock(_clientID, _db.getSpace(), next._tupleID,
                        _lockMode )) {
                    v.addElement(next);
                    if (_single) {
                        break;
                    }
                }

            }
        }
        // if nothing was found, release the space lock if it is held in
        // intention mode
        if (v.size() == 0) {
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
            // The first call loads the index so that test() has a key spec to compare
            // with.
            if (!_configured) {
                // this is a wildcard query, configure it now and get underlying index
                Object index = _db._indexManager.getIndex(_indexName);
                _index = null;
                if ((index != null) && (index instanceof TTreeRoot)) {
                    _index = (TTreeRoot) index;
                }
                if (_index == null) {
                    throw new TSMMDBException("Index not found : " + _indexName);
                }
                _configured = true;
                
            }
            // These two index names key on the structure name and the timestamp rather than on a
            // named field.
            if (_indexName.equals("Structure Index")) {
                return this
                        .test(rt.getValue().structureName());
            } else if (_indexName.equals("TimeStamp Index")) {
                return this.test(new Long(rt.getValue()
                        .getTimeStamp()));
            } else {
                
                SuperTuple tuple = rt
                        .getValue();
                for (int i = 0; i < tuple.numberOfFields(); i++) {
                    // Any field whose name equals the index name is tested, and the first field
                    // that passes is enough.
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

        // A plain search value needs compare to return 0.
        if (!(_searchValue instanceof Range)) {
            if (_index._keySpec.compare(_searchValue, val__) == 0) {
                retval = true;
            }
        }

        else { // a range query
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

            // Both bounds are exclusive: a value equal to either bound gives 0 and fails. compare
            // must return exactly -1 or 1 here, not just any negative or positive number. A null
            // bound leaves that side open.
            if ((lowOp == -1) && (upOp == 1)) {
                retval = true;
            }

        }
        return retval;
    }

}
