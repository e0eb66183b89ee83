/*
 * Tracks server-side transactions by mapping each client ID to an integer transaction ID and
 * keeping, per transaction, a list of redo records, a list of undo records and a state string.
 * beginTrans allocates the ID and registers it with the lock manager. While the state is "Normal",
 * writeLogRecord and writeUndoRecord append (TSDB, operation, tuple) records. commitTrans replays
 * the redo records into each TSDB's log and notifies waiters, while abortTrans applies the undo
 * records newest first. Both end in endTrans, which releases locks and drops the map entries. Work
 * on one client's transaction is serialized by synchronizing on its client ID string.
 */
package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.XMLTuple;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LockManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
class TransactionManager {
    /**
     * Client ID to Integer transaction ID; a null client never gets an entry.
     */
    Hashtable    _clientTidMap = null; 
    /**
     * Reverse of _clientTidMap, used by abort and commit to check that both maps agree.
     */
    Hashtable    _tidClientMap = null; 
    /**
     * Transaction ID to a Vector of (TSDB, operation, tuple) records that abortTrans applies in
     * reverse.
     */
    Hashtable    _tidUndoRecordsMap = null; 
    /**
     * Transaction ID to a Vector of redo records that commitTrans logs in order.
     */
    Hashtable    _tidRecordsMap = null; 
    /**
     * Transaction ID to "Normal", "Undostate", "Abortstate" or "Commitstate"; records are appended
     * only in "Normal".
     */
    Hashtable    _tidStateMap = null;

    /**
     * Fetched from TSServer on the first beginTrans, so abort, commit and endTrans depend on a
     * beginTrans having run first.
     */
    LockManager  _lockManager = null;
    
    public static final int    _CHECKPOINTMGR_TID = 1;
    public static final String _CHECKPOINTMGR_CLIENTID = "Checkpointer";
    public static final String _EXPIREMGR_CLIENTID = "Expire";
    public static final int    _FILESTORE_TID = 2;
    public static final String _FILESTORE_CLIENTID = "FileStore";
    public static final String _IGNORE_CLIENTID = "-1";
    public static final String _BAD_CLIENTID = "BadClientID";
    public static final String _NO_CLIENTID = null;
 
    /**
     * Starts at 3 so allocated IDs never collide with 0 (null client), 1 (checkpointer) or 2 (file
     * store).
     */
    private int _nextFreeTid = 3;
    
    TransactionManager() {
	_clientTidMap = new Hashtable();
        _tidUndoRecordsMap = new Hashtable();
        _tidRecordsMap = new Hashtable();
	_tidClientMap = new Hashtable();
	_tidStateMap = new Hashtable();
    } 
    
    /**
     * abort a transaction 
     */
    public int abortTrans(String clientID_){  
	if (Debug.ON) Debug.out(
		 "TransactionManager.abortTrans: "+clientID_);

	// A null client maps to 0, which is never put in _tidClientMap, so it always falls into the -1
	// branch below.
	Integer intObj = new Integer(getTransID(clientID_));
	String clientID = (String)_tidClientMap.get(intObj);
	boolean undoFailed = false;
	
	if ((intObj.intValue() == -1) || 
					(clientID == null)) {
	    Debug.out("Transaction "+clientID_+
			" cannot be aborted. (Not in TidMap)");
	    return -1;
	}

	// Guards against the forward and reverse maps disagreeing about who owns this transaction.
	if (!clientID.equals(clientID_)){
	    Debug.out(0,
		"????????? TransactionManager.abortTrans: "+clientID_+
						" Logic error.");
	    return -1;
	}

	synchronized (clientID) {
	   String state = (String)_tidStateMap.get(intObj);
	   // Undo runs at most once; if the state is missing or already "Undostate", only endTrans
	   // runs.
	   if ((state != null) && (!state.equals("Undostate"))) {  

		if(Debug.ON) Debug.out(intObj+
				": Undoing operations");
		Vector undoRecords = 
			(Vector)_tidUndoRecordsMap.get(intObj); 
		_tidStateMap.remove(intObj); 
		// Setting "Undostate" before undoing makes the write*Record methods drop any records
		// produced by tsdb.undo itself, since they append only in "Normal".
		_tidStateMap.put(intObj,"Undostate");  

	/*
	 * execute compensating operations in the reverse order of
         * that in the execution 
	 */
		for(int i=undoRecords.size()-1;i>=0;i--) {
		    Tuple logTuple = (Tuple)undoRecords.elementAt(i); 
		    TSDB tsdb = null;
		    String op = null;
		    SuperTuple val = null;

		    try {
		        tsdb = (TSDB)(logTuple.getField(0).getValue()); 
		        op = (String)(logTuple.getField(1).getValue()); 
		        val = (SuperTuple)(logTuple.getField(2).getValue());
		    } catch (TupleSpaceException tse_) {
			if (Debug.ON) Debug.out(
			"TupleSpaceException: Unable to get fields of undo record",
			tse_);
		        // An unreadable record stops the remaining, older undos, but the transaction is
		        // still ended below.
		        break;
		    }
		    if (Debug.ON) Debug.out(
			  getTransID(clientID)+
			  ": Undoing operation["+i+"]: "+logTuple);
		    try {
			tsdb.undo(clientID,op,val); 
		    }
		    catch (LMAbortedException lme_){ 
	    		Debug.out(0, 
		      		"Deadlock or lock failure while undoing operation");
			// This record stays not undone: the rest are still undone and the transaction is
			// ended below, and -1 reports the failure.
			undoFailed = true;
		    }
		}
		 _tidStateMap.remove(intObj); 
		_tidStateMap.put(intObj,"Abortstate");  
            } else if (Debug.ON) {
		Debug.out(intObj+": OK, already being aborted");
	    }

	    // Runs in both branches, so locks are released even when another abort is already in
	    // progress.
	    endTrans(clientID,intObj);
        }

	return undoFailed ? -1 : intObj.intValue();
    }

    /**
     * begin a transaction
     * Keep in mind that checkpoints and recovery can run without
     * a client ID.
     */
    public int beginTrans(String clientID_) {
	int transID;
	String clientID = clientID_;

	// Every null-client transaction shares ID 0 and its map entries.
	if (clientID == null) {  
	    if(Debug.ON) Debug.out(2,"beginTrans: clientID is null");
	    transID = 0;
        } else if (clientID.equals(_CHECKPOINTMGR_CLIENTID)) {  
	    // The checkpointer and file store skip the already-begun check, so beginning again
	    // replaces their record vectors with empty ones.
	    transID = _CHECKPOINTMGR_TID;
        } else if  (clientID.equals(_FILESTORE_CLIENTID)) {  
	    transID = _FILESTORE_TID;
        } else {

            // Beginning twice returns the existing ID and keeps its records.
            if ((transID=getTransID(clientID)) != -1) {  
               	if(Debug.ON) {
		    Debug.out("beginTrans(): Transaction "+
				clientID_+" already has id = "+transID);
		}
                return transID;
            }
            transID = nextFreeTid();

	    if (Debug.ON) Debug.out("getTransID("+clientID+") = "+transID);
        }

        Vector undoRecords = new Vector();
        Vector Records = new Vector();
      
        /*
         * A null clientID is not entered into the client/transaction maps.
         */
	if (_lockManager == null)  
        	_lockManager = TSServer.getLockMgr();
  
        if (clientID == null) {
            _tidUndoRecordsMap.put(new Integer(transID),undoRecords);   
            _tidRecordsMap.put(new Integer(transID),Records);       
            // "Normal" is the state that writeLogRecord and writeUndoRecord require before
            // appending.
            _tidStateMap.put(new Integer(transID),"Normal"); 
            _lockManager.beginTrans(transID);   
        } else {
	    synchronized (clientID) {
                _tidUndoRecordsMap.put(new Integer(transID),undoRecords);   
                _tidRecordsMap.put(new Integer(transID),Records);       
                _tidStateMap.put(new Integer(transID),"Normal"); 

                _clientTidMap.put(clientID,new Integer(transID));
                _tidClientMap.put(new Integer(transID),clientID);
                _lockManager.beginTrans(transID); // setup Redo/Undo transID
	    }  // synchronized
        }  // else
        return transID;

    } /* beginTrans */

    /**
     * commit a transaction 
     */
    public int commitTrans(String clientID_) {
        int      transID;
        boolean wakeEmUp = false;
	String lockClientID = "";
        Integer  intObj = new Integer(0);
	if (Debug.ON) Debug.out(2,
		"TransactionManager.commitTrans: "+clientID_);

	// With a null client the transaction is 0, and the monitor is the initial lockClientID value
	// rather than a client ID.
	if (clientID_!=null){
	    if ((transID = getTransID(clientID_)) == -1) {
		if (Debug.ON) Debug.out(
		    "TransactionManager.commitTrans: "+clientID_ +" not valid");
		return transID;
	    }
	    intObj = new Integer(transID);
	    lockClientID = (String)_tidClientMap.get(intObj);
            // getTransID can return 1 or 2 for the checkpointer or file store even when they never
            // began, in which case this lookup yields null.
            if (!lockClientID.equals(clientID_)){  
		Debug.out(0,
		  "????????? TransactionManager.commitTrans: "+clientID_ +
								  " Logic error.");
		return -1;
            }
	} 

	TSDB tsdb = null;
	
	synchronized (lockClientID) {
	    Vector Records = (Vector)_tidRecordsMap.get(intObj);
	    _tidStateMap.remove(intObj); 
	    // Leaving "Normal" stops new records from being appended while the log is replayed.
	    _tidStateMap.put(intObj,"Commitstate");
	    Enumeration e = Records.elements();
	    String cmdString = null;
	    SuperTuple argTuple = null;
	    Vector xmlDocs = new Vector();
	    Tuple xmlTuples = null;
	    boolean xmlInsert = false;
	    // Tuple ID to committed non-XML tuple, so an XML delete or replace can find the whole
	    // original document afterwards.
	    Hashtable committed = new Hashtable();

	    // A TupleSpaceException stops the loop; records already logged stay logged, and the XML
	    // pass and endTrans still run.
	    try {
		while (e.hasMoreElements()) {
		    Tuple logTuple = (Tuple)(e.nextElement()); 
		    tsdb = (TSDB)(logTuple.getField(0).getValue());
		    cmdString=(String)logTuple.getField(1).getValue();
		    argTuple = (SuperTuple)(logTuple.getField(2).getValue());
		    if (Debug.ON) Debug.out(
			    "Commiting log record: "+logTuple);
                    synchronized (tsdb) {
			tsdb.log(clientID_, cmdString, argTuple);
			// A non-XML record ends any current run of XML parts. For example, records X1, X2, T,
			// X3 yield two document tuples, holding [placeholder, X1, X2] and [placeholder, X3].
			if (!(argTuple instanceof XMLTuple)) {
			    committed.put(argTuple.getTupleID().getID(),
					argTuple);
			    tsdb.checkExternalWaiters(intObj, logTuple);
			    if (tsdb.checkInternalWaiters(intObj, logTuple)) {
				wakeEmUp = true;
			    }
			    xmlInsert = false;
			} else if (!xmlInsert) {
			    // the argumentTuple contains seperate parts
			    // of a XML document.  Consecutive parts are
			    // collected into one document tuple whose
			    // first entry is later filled with the
			    // original tuple, if any.
			    xmlTuples = new Tuple();
			    Tuple xmlDocTuple = new Tuple(
				new Field(tsdb),
				new Field(cmdString),
				new Field(xmlTuples));
			    xmlDocs.addElement(xmlDocTuple);
			    xmlTuples.add(new Tuple());
			    xmlTuples.add(argTuple);
			    xmlInsert = true;
			} else {
			    xmlTuples.add(argTuple);
			}
		    } /* synchronized tsdb*/ 
		}  /* while there are log records */
	    } catch (TupleSpaceException tse) {
		if (Debug.ON) Debug.out(tse);
	    }
	    // This runs after every redo record is logged, so committed holds every non-XML tuple
	    // regardless of record order.
	    if (xmlDocs.size()>0) {
		try {
		Enumeration edocs = xmlDocs.elements();
		while (edocs.hasMoreElements()){
		    Tuple xmlLogTuple = (Tuple)edocs.nextElement();
		    tsdb = (TSDB)xmlLogTuple.getField(0).getValue();
		    Tuple xmlSet= (Tuple)xmlLogTuple.getField(2).getValue();
		    // Entry 0 of the set is the placeholder, and entry 1 is the first XML part, whose
		    // "origTupleID" names the tuple being deleted or replaced.
		    XMLTuple xt=(XMLTuple)xmlSet.getField(1).getValue();
		    Field f;
		    if ((f = xt.getField("origTupleID")) != null) {
			// this tuple is a delete or replace
			String origId = (String)f.getValue();
			SuperTuple orig = (SuperTuple)committed.get(origId);
			if (orig != null) {
			    xmlSet.getField(0).setValue(orig);
			} else {
System.err.println("XML parts deleted without deleting an entire doc?!?");
			}
		    }
		    // notify waiters of the whole document
		    tsdb.checkExternalWaiters(intObj, xmlLogTuple);
		    if (tsdb.checkInternalWaiters(intObj, xmlLogTuple)) {
			wakeEmUp = true;
		    }
		}
		} catch (TupleSpaceException tse) {
			if (Debug.ON) Debug.out(tse);
		}
	    }
            endTrans(clientID_,intObj);
	} /* synchronized (lockClientID) */
        // Wakeup happens after the client monitor is released and uses the TSDB of the last record
        // processed.
        if (wakeEmUp) {
            tsdb.wakeup();
        }
	return intObj.intValue();
    } 
    /**
     * Releases the transaction's locks and removes its records. For a null client the client maps
     * and the state entry for 0 are left, and the next beginTrans(null) resets that state to
     * "Normal".
     */
    private void endTrans(String clientID_,Integer intObj){    
 
	if (Debug.ON) Debug.out(
	 "TransactionManager.endTrans: "+
			clientID_+" "+intObj);
        _lockManager.endTrans(intObj.intValue());
        if (clientID_ != null) {
                _clientTidMap.remove(clientID_);
                _tidClientMap.remove(intObj);
                _tidStateMap.remove(intObj);
        }
        _tidUndoRecordsMap.remove(intObj);
        _tidRecordsMap.remove(intObj);
    }
    /**
     * Reserved IDs are answered without a lookup, and an unknown ID yields _BAD_CLIENTID, which
     * isValidTransaction treats as invalid.
     */
    public String getClientID(int transID_){
        if (transID_ == 0) 
            return _NO_CLIENTID;
        if  (transID_ == _CHECKPOINTMGR_TID) 
            return _CHECKPOINTMGR_CLIENTID;
        if  (transID_ == _FILESTORE_TID) 
            return _FILESTORE_CLIENTID;

	String clientID = (String)_tidClientMap.get(new Integer(transID_));

	if (clientID == null) {
	    if (Debug.ON) Debug.out("Warning: No valid ClientID for id# "+
				transID_);
	    return _BAD_CLIENTID;
	}
	return clientID;
    }
    /**
     * Returns 0 for a null client, -1 for an unknown one, and the fixed IDs 1 or 2 for the
     * checkpointer or file store even if they never began a transaction.
     */
    public int getTransID(String clientID_) {
        Integer intObject = null;

	if (clientID_ == null) 
            return 0;
	
	intObject = (Integer)_clientTidMap.get(clientID_);

	if (intObject == null) {
	    if (clientID_.equals(_CHECKPOINTMGR_CLIENTID)) 
		intObject = new Integer(_CHECKPOINTMGR_TID);
	    else if (clientID_.equals(_FILESTORE_CLIENTID)) 
		intObject = new Integer(_FILESTORE_TID);
	    else 
		return -1;
	}

	return intObject.intValue();
    } 
    /**
     * ID 0 maps to a null client and so counts as valid, as do 1 and 2.
     */
    public boolean isValidTransaction(int transID) {
	String clientid = getClientID(transID);
	if ((clientid != null) && (clientid.equals(_BAD_CLIENTID))) 
		return false;
	else   
		return true;

    }
    /**
     * Synchronized so that concurrent beginTrans calls get distinct IDs; IDs are never reused.
     */
    private synchronized int nextFreeTid() {
	return _nextFreeTid++ ;
    }
    public String toString() {
	StringBuffer sb = new StringBuffer("");
	sb.append(
	    "TransactionManager: ClientTidMap "+_clientTidMap.size()+
								" entries\n");
	Enumeration e = _clientTidMap.keys();
	while (e.hasMoreElements()){
	    String clientID = (String)e.nextElement();
	    Integer tid = (Integer)_clientTidMap.get(clientID);
	    sb.append(clientID+":"+tid+"\n");
	} 
	return sb.toString();
    }

    /**
     * write a record into this transactions' vector
     */
    public void writeLogRecord(String clientID_,
                                TSDB tsdb_, 
                                String operation_, 
                                SuperTuple argTuple_) {
        Vector Records = null;
 
	// An unknown client gives -1, whose state lookup is null, so nothing is appended.
	int transID = getTransID(clientID_);
        if (transID == _CHECKPOINTMGR_TID) // did not begin a txn
            return;

        // The file store's ID 2 is not filtered here, so its records are kept like any client's.
        if (transID == 0) // did not begin a txn
	    return;

        try {
            String state = (String)_tidStateMap.get(new Integer(transID));
            // Records that arrive during commit or abort are dropped without notice.
            if (state == "Normal") {
                Records = (Vector)_tidRecordsMap.get(new Integer(transID));
                Tuple logTuple = new Tuple(tsdb_,operation_,argTuple_);
                Records.addElement(logTuple);
            }
        } catch (TupleSpaceException tse_){
	    Debug.out("TransatcionManager.writeLogRecord(): ",
				 tse_);
	    Debug.out(transID+
				": Problem writing log record for "+argTuple_);
	}
    }
    /**
     * write a record into the undo Vector
     */
    public void writeUndoRecord(String clientID_,
                                TSDB tsdb_, 
                                String operation_, 
                                SuperTuple argTuple_) {
        Vector undoRecords = null;
 
	// This uses the same filtering as writeLogRecord, but these records feed abortTrans, which
	// applies them last-first.
	int transID = getTransID(clientID_);

        if (transID == _CHECKPOINTMGR_TID) // did not begin a txn
            return;

        if (transID == 0) // did not begin a txn
	    return;

        try {
            String state = (String)_tidStateMap.get(new Integer(transID));
            // Records produced while the state is "Undostate" are skipped here, so undoing an
            // operation adds no new undo entries.
            if (state == "Normal") {
                undoRecords = (Vector)_tidUndoRecordsMap.get(new Integer(transID));
                Tuple logTuple = new Tuple(tsdb_,operation_,argTuple_);
                undoRecords.addElement(logTuple);
            }
        } catch(TupleSpaceException tse_) {
	    Debug.out("TransactionManager.writeLogRecord(): ",
				tse_);
	    Debug.out(transID+
				": Problem writing UNDO log record for "+
							argTuple_);
	}
    }
}
