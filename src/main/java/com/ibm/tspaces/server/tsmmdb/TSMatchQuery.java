/*
 * Finds tuples that match a template by scanning every slot of every partition while holding the
 * database monitor, without any index. By default it locks the whole space in the configured mode
 * and returns all unexpired matches. In single mode it takes only an intention lock on the space
 * and returns the first match whose tuple lock is granted. config() must be called first, because
 * apply() and size() throw while the database is unset.
 */
package com.ibm.tspaces.server.tsmmdb;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;

import java.util.Vector;

public class TSMatchQuery implements TSQuery {

	SuperTuple _tuple;
	TSMMDB _db = null;
	String _clientID = null;
	int _lockMode;
	boolean _single = false;
	
	public TSMatchQuery(SuperTuple tuple_) {
		_tuple = tuple_;
		_db = null;
	}
	
	public TSMatchQuery(SuperTuple tuple_, boolean single_) {
        _tuple = tuple_;
	    _single = single_;
        _db = null;
    }

    /**
	 * Scans all partitions for unexpired tuples matching the template.
	 * 
	 */
	public Vector apply() throws TSMMDBException, LMAbortedException {
		if (_db == null) {
			throw new TSMMDBException("Query not configured");
		}
		MMTupleID tid = new MMTupleID();
		Vector v = new Vector();
		
		// This transaction lock mode, not _lockMode, decides at the end whether the intention lock
		// may be released.
		int lockMode = _db.getTransactionLockmode(_db.getSpace(), null,
                _clientID);
		Debug.out("TSNMatchQuery.apply: lockMode="+lockMode);
		boolean set = false;
		
		if ( !_single )
		    _db.lock(_clientID, _db.getSpace(), _lockMode);
		
		SuperTuple rt;
		synchronized (_db) {
			
			for (int i = 0; i < _db._partCount; i++) {
				int count = ((Partition) _db._partTable[i]).getCount();
				tid._partitionNumber = i;

					// Each of the Partition._SIZE offsets is probed; empty slots give null and are
					// skipped.
					for (int j = 0; j < Partition._SIZE; j++) {
						tid._offset = j;
						rt = ((Partition) _db._partTable[i])
								.fetchTuple(tid);
						if (rt != null && (! rt.isExpired()) ) {
							if (_tuple.matches(rt)) {
							    // tid is overwritten at every offset, so each result is given its
							    // own MMTupleID.
							    MMTupleID tid2 = new MMTupleID();
							    tid2._partitionNumber = i;
							    tid2._offset = j;
							    
							     if ( _single ) {
							         
							         // lock the space in intention mode
							         if ( _lockMode == LockManager._R_MODE ) 
                                        _db.lock(_clientID, _db.getSpace(), LockManager._IR_MODE);
                                     else 
                                        _db.lock(_clientID, _db.getSpace(), LockManager._IW_MODE);
							         set = true;
		                               
							         // check that the tuple is still there for in/read
		                               SuperTuple t = ((Partition)_db._partTable[i]).fetchTuple(tid);
		                               if ( t != null ) {
		                                   boolean lockSuccess = _db.lock(_clientID, _db.getSpace(), tid2,
	                                             _lockMode);
		                                   if ( lockSuccess ) {
	                                       v.addElement(new ResultTuple(tid2, rt));
	                                       return v;
		                                   }
		                               }
		                               // otherwise, go on looking
		                               
							    } else {
							        v.addElement(new ResultTuple(tid2, rt));
							    }
							}

						}
					}
				}
			}
		
		// The intention-mode space lock is given up only when the transaction held no lock, single
		// mode took the intention lock and nothing was returned.
		if ( lockMode == LockManager._NO_LOCK && set && v.size() == 0 ) {
		    // if nothing was found, release the space lock if it is held in intention mode
	        int mode = _db.testlock(_db.getSpace(), null);
            if ( mode == LockManager._IW_MODE || mode == LockManager._IR_MODE ) 
                _db.unlock(_clientID, _db.getSpace());
		}
		
		return v;
	}

	public void config(TSMMDB db_, String clientID_, int lockMode_) {
		_db = db_;
		_clientID = clientID_;
		_lockMode = lockMode_;
	}

    public boolean satisfiedBy(ResultTuple rt_) {
		return _tuple.matches(rt_.getValue());
	}

	public int size() throws TSMMDBException {
		if (_db == null) {
			throw new TSMMDBException("Query not configured");
		}
		return _db.getNumberOfTuples();
	}

}
