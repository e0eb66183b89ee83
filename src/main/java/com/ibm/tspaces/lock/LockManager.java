package com.ibm.tspaces.lock;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.TransactionManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
*******************************************************************

  Program Name:  com.ibm.tspaces.lock.LockManager

  Description:   Provides the core locking facility for TSpaces,
                 including locking and unlocking of spaces and tuples,
                 as well as detection of conversion deadlocks.

**********************************************************************/
public class LockManager
{

  /**
   * Lock entries are changed under the monitor of the TSDB passed to each public lock call.
   * beginTrans, buildWaitGraph, grantLock and parts of endTrans also take this object's monitor.
   */
  private WaitGraph    _waitForGraph = null;
	/**
	 * A space lock is keyed by the space name. A tuple lock is keyed by space name, a colon and
	 * the tuple ID, so space "S" with ID 7 gives "S:7". Every method builds the key the same way.
	 */
	private Hashtable    _lockHashTable = null;
	private Hashtable    _readLocks  = null;       // key is Integer(transID)
	private Hashtable    _writeLocks = null;       // Vector of Tuple(space, TSDB [, TupleID])

  //=> All Locks
  /** The _UNLOCKED_MODE lock is always a shared lock */
  public static final int _UNLOCKED_MODE           = 0;
  /** The _NO_LOCK lock is always a shared lock */
  public static final int _NO_LOCK                 = 0;
  /** The _READ_MODE lock is always a shared lock */
  public static final int _READ_MODE               = 1;
  /** The _R_MODE lock is always a shared lock */
  public static final int _R_MODE                  = 1;
	/** The _WRITE_MODE lock is always an owned lock */
	public static final int _WRITE_MODE              = 2;
	/** The _W_MODE lock is always an owned lock */
	public static final int _W_MODE                  = 2;
	/** The _INTENTION_READ_MODE lock is always a shared lock */
  public static final int _INTENTION_READ_MODE     = 3;
	/** The _IR_MODE lock is always a shared lock */
  public static final int _IR_MODE                 = 3;
	/** The _INTENTION_WRITE_MODE lock is always an owned lock */
  public static final int _INTENTION_WRITE_MODE    = 4;
	/** The _IW_MODE lock is always an owned lock */
  public static final int _IW_MODE                 = 4;
	/** The _READ_INTENTION_WRITE_MODE lock is always an owned lock */
	public static final int _READ_INTENTION_WRITE_MODE = 5;
	/** The _RIW_MODE lock is always an owned lock */
	public static final int _RIW_MODE                = 5;
	/** The _MAX_LOCK_VALUE is used to denote the the largest lock value */
	public static final int _MAX_LOCK_VALUE          = 5;
	/** The _HELD_MODES is used to denote the number of lock modes that can be held */
	public static final int _HELD_MODES              = 6;
	/** The _REQUESTED_MODES is used to denote the number of lock modes that can be requested */
	public static final int _REQUESTED_MODES         = 6;
	/** The _DEAD_LOCKED_MODE is used to denote a dead lock mode */
	public static final int _DEAD_LOCKED_MODE        = 6;
	/** The _DEESCALATE_STATE is used to denote the state that a transaction is about to be rolled back */
	public static final String _DEESCALATE_STATE     = "deescalate";
	/** The _NORMAL_STATE is used to show that a transaction is not about to roll back */
	public static final String _NORMAL_STATE         = "normal";

  /**
   * Indexed by lock mode for log text. It has seven slots so _DEAD_LOCKED_MODE (6) also has a
   * name, while the tables below stop at 5.
   */
  static String[]  Mode                     = new String[7];

  // Represents whether various locks can be acquired in certain modes
  // depending on what locks have been previously acquired.
  static boolean[][]  _LockCompat;
  // Represents the lock mode to set a lock to depending if it was previously set
  // and which mode it will change to.
  static int[][]      _LockChart;

  static
  {
    Mode[0] = "unlocked";
    Mode[1] = "read";
    Mode[2] = "write";
    Mode[3] = "intention read";
    Mode[4] = "intention write";
    Mode[5] = "read intention write";
    Mode[6] = "DeadLock!";

  // Set up the LockCompat Matrix to see if various locks can be acquired in
  // various modes
    boolean[][] compat = new boolean[_HELD_MODES][];

  // Current lock mode is unlocked, thus any level is compatible
    compat[0] = new boolean[_HELD_MODES];
    // Entries not set below stay false by Java default, so each row lists only the modes
    // compatible with that held mode. The table is symmetric: read (1) with intention write (4) is
    // false both ways, and intention read (3) with intention write (4) is true both ways.
    compat[0][_UNLOCKED_MODE] = true;
    compat[0][_WRITE_MODE] = true;
    compat[0][_READ_MODE] = true;
    compat[0][_INTENTION_READ_MODE] = true;
    compat[0][_INTENTION_WRITE_MODE] = true;
    compat[0][_READ_INTENTION_WRITE_MODE] = true; // really an owned mode

    compat[1] = new boolean[_HELD_MODES];
    compat[1][_UNLOCKED_MODE] = true;
    compat[1][_READ_MODE] = true;
    compat[1][_INTENTION_READ_MODE] = true;
    compat[1][_READ_INTENTION_WRITE_MODE] = true;

    // A held write lock is compatible with nothing but unlocked.
    compat[2] = new boolean[_HELD_MODES];
    compat[2][_UNLOCKED_MODE] = true;

    compat[3] = new boolean[_HELD_MODES];
    compat[3][_UNLOCKED_MODE] = true;
    compat[3][_READ_MODE] = true;
    compat[3][_INTENTION_READ_MODE] = true;
    compat[3][_INTENTION_WRITE_MODE] = true;
    compat[3][_READ_INTENTION_WRITE_MODE] = true;

    compat[4] = new boolean[_HELD_MODES];
    compat[4][_UNLOCKED_MODE] = true;
    compat[4][_INTENTION_READ_MODE] = true;
    compat[4][_INTENTION_WRITE_MODE] = true;

    // Read intention write is compatible only with unlocked, read and intention read, so two such
    // holders conflict.
    compat[5] = new boolean[_HELD_MODES];
    compat[5][_UNLOCKED_MODE] = true;
    compat[5][_READ_MODE] = true;
    compat[5][_INTENTION_READ_MODE] = true;

    _LockCompat = compat;

		// Set up the LockChart Matrix which determines the set the new
    // lock mode to set a lock to depending if it was previously set
    // and which mode it will change to.
    int[][] chart = new int[_HELD_MODES][];

	  // _LockChart[current][requested] is the mode covering both. Row 0 maps each request to
	  // itself, and entry [0][0] stays 0 by default.
	  chart[0] = new int[_HELD_MODES];
	  chart[0][_READ_MODE] = 1;
	  chart[0][_WRITE_MODE] = 2;
	  chart[0][_INTENTION_READ_MODE] = 3;
	  chart[0][_INTENTION_WRITE_MODE] = 4;
	  chart[0][_READ_INTENTION_WRITE_MODE] = 5;

    // Column 2 is always write, so any combination with write yields write. Other examples:
    // _LockChart[1][4] is 4 and _LockChart[3][1] is 1.
    chart[1] = new int[]{1, 1, 2, 1, 4, 5};  // row for _READ_MODE
    chart[2] = new int[]{2, 2, 2, 2, 2, 2};  // row for _WRITE_MODE
    chart[3] = new int[]{3, 1, 2, 3, 4, 5};  // row for _INTENTION_READ_MODE
    chart[4] = new int[]{4, 4, 2, 4, 4, 5};  // row for _INTENTION_WRITE_MODE
    chart[5] = new int[]{5, 5, 2, 5, 5, 5};  // row for _READ_INTENTION_WRITE_MODE

    _LockChart = chart;
  }

  // Default lock timeout value
  public static final int _DEFAULT_TIMEOUT = 30;

  // Various levels in which a transaction lock can be applied:
  public static final int _SPACE_LEVEL = 1;
  public static final int _TUPLE_LEVEL = 2;

	// Definition of the Transaction Manager used by this class
  private TransactionManager _transactionMgr = null;
 /*
  ********************************************************************

    Method Name:  LockManager

    Input      :  none

    Output     :  none

    Description:  This is the constructor for the LockManager class.
                  It initializes the lock manager by creating and starting
                  the WaitGraph and initializing various needed tables.

  **********************************************************************
  */
	public LockManager()
	{

		// Construct a WaitGraph and start it running
		_waitForGraph = new WaitGraph();
		// The wait graph runs from construction on; shutdown() stops it.
		_waitForGraph.start();

		// Build the Hashtables needed by the LockManager
		_lockHashTable	= new Hashtable();
		_readLocks  = new Hashtable();
		_writeLocks = new Hashtable();

		// Obtain a reference to the TransactionManager being used
    _transactionMgr=TSServer.getTransMgr();

  }
 /*
  ********************************************************************

    Method Name:  beginTrans

    Input      :  transID_  The transaction ID.

    Output     :  none

    Description:  This method is called when a transaction wishes to
                  begin a transaction.  It modifies the WaitGraph to
                  include a new node by calling WaitGraph.addNode() and
                  then creates a new entry into each of two Hashtables
                  to keep track of any reads and writes performed by
                  this transaction.

  **********************************************************************
  */
  public  void beginTrans(int transID_)
  {
    if (Debug.ON)
      Debug.out(2,new StringBuffer().append(transID_).append(
           ": Begin transaction").toString());

		// Add a new node
    _waitForGraph.addNode(transID_);

    // The node is added outside this object's monitor; only the two tables are updated under it.
    // Calling this twice for one ID replaces both vectors and drops any locks already recorded for
    // it.
    Object  intObject;

		// Create a place to keep track of reads
    synchronized (this)
    {
      intObject = new Integer(transID_);
      _readLocks.put(intObject, new Vector());
		// Create a place to keep track of writes
      _writeLocks.put(intObject, new Vector());
    }
  }
 /*
  ********************************************************************

    Method Name:  buildWaitGraph

    Input      :  none

    Output     :  none

    Description:  This method is called whenever the WaitGraph needs
                  to be updated to the current state.  It takes a
                  snapshot of all the current locks, and then builds
                  the WaitGraph.

  **********************************************************************
  */
  synchronized void buildWaitGraph()
  {
   // take a snapshot of all the locks
    Hashtable temp = (Hashtable) _lockHashTable.clone();
    // Keys come from the snapshot, but entries are read from the live table. A key removed since
    // the clone therefore yields null and is skipped below.
    Enumeration  keys = temp.keys();

		// Declare and initialize several needed variables
    Vector      holders = null;
    Vector      waiters = null;
    Vector      upgrades = null;
    LockEntry   le   =  null;
    String      key  =  null;

    LockRequest waiting = null;
    LockRequest holder = null;
    LockRequest upgrade =  null;

		// Let's search the Hashtable which stores all the locks
    while( keys.hasMoreElements() )
    {
			// Pick out the current key
      key= (String) keys.nextElement();

      // Obtain a LockEntry for this particular key
      // which can be a spaceName, a tupleID, etc..
      le = (LockEntry) _lockHashTable.get( key );
      if (Debug.ON)
        Debug.out(new StringBuffer().append("LockEntry=").append(key).append(": ").append(le).toString());

      // Ignore any spaces that are empty
      if (le == null || le.empty()) continue;

			// Initalize the vectors to the correct values representing what's
			// inside the lock entries we are currently looking at
      holders = le._lockHolders;
      waiters = le._lockWaiters;
      upgrades = le._upgradeWaiters;

			// Look throught the list of lock waiters for this entry
      for (int i =0; i < waiters.size(); i++)
      {
				// Pick out the waiter
        waiting = (LockRequest) waiters.elementAt(i);
				// A waiter gets one edge to each holder whose mode conflicts with its request.
				for (int j=0; j < holders.size();j++)
				{
					// Pick out the holder
          holder = (LockRequest) holders.elementAt(j);
					if (!iscompatible(holder._lockMode, waiting._lockMode))
					{
						// *** WOW: This could lead to problems??? also see
            // upgrade_waiters section ... we must address this or
            // conversion deadlock will become a big problem ...
						_waitForGraph.addEdge(waiting._transID, holder._transID, waiting);
					}
				}
      }
			// Iterate through the upgrade locks for this particular entry
      for (int i =0; i < upgrades.size(); i++)
      {
				// Pick out the upgrade lock
        upgrade = (LockRequest) upgrades.elementAt(i);
				// An upgrader is itself a holder, so only other conflicting holders produce an
				// edge.
				for (int j =0; j < holders.size(); j++)
				{
          holder = (LockRequest) holders.elementAt(j);

					if ((upgrade._transID != holder._transID) &&         // can't wait for self
              (!iscompatible(holder._lockMode, upgrade._lockMode)))
						_waitForGraph.addEdge(upgrade._transID, holder._transID, upgrade);
				}
      }
    }
  }
 /*
  ********************************************************************

    Method Name:  deadlockDetector

    Input      :

    Output     :

    Description:  This function forces a detection of deadlocks
                  in the WaitGraph.

  **********************************************************************
  */
  public void deadlockDetector()
  {
    _waitForGraph.special();
  }
 /*
  ********************************************************************

    Method Name:  endTrans

    Input      :  int transID_ - transaction ID

    Output     :

    Description:  This method is called to end a transaction.  It gets
                  all the locks acquired by this transaction and frees
                  them.  It then removes the transaction from the wait
                  graph and clears out all the locks.

  **********************************************************************
  */
  public void endTrans(int transID_)
  {
	  String  space = null;
	  String  name  = null;
	  TupleID tupleID = null;
	  Object  db    = null;
	  Vector  temp = null;

    // Obtain a reference to the Transaction Manager
	  if (_transactionMgr == null)
	    _transactionMgr=TSServer.getTransMgr();

	  // Fetched before the reentry check so that check's log line can name the client.
	  String clientID = _transactionMgr.getClientID(transID_);
	  // If Debug is on put out a message
    if (Debug.ON)
	  {
      Debug.out(2, new StringBuffer().append( "LockManager.endTrans(): ")
				.append(transID_).toString());
	  }

    try
    {
      // Get all the read and write locks for this transaction
  	  Object intObject = null;
  	  synchronized (this)
      {
        intObject = new Integer(transID_);
        Vector tempVec = (Vector) (_readLocks.get( intObject ));
        // No read vector means endTrans already ran for this ID, or beginTrans never did; nothing
        // more is released.
        if (tempVec == null)
        {
          Debug.out(new StringBuffer().append("--->> LockManager.endTrans reentered for same transaction. ")
              .append(clientID).append(";").append(transID_).toString());
          // print the stack
          if (Debug.ON)
            Thread.dumpStack();
          return;
        }
  	 	  // Copy the vector and drop its table entry under this monitor. A later grantLock for
  	 	  // this transaction then finds no vector, and a second endTrans stops at the check above.
  	 	  // The release itself runs under each TSDB's monitor, not this one.
  	 	  temp = (Vector)((Vector) _readLocks.get(intObject)).clone();
  	 	  _readLocks.remove(intObject);
      }
  	  // Release the read locks
      Enumeration enumeration = temp.elements();
      while (enumeration.hasMoreElements())
	    {
		    Tuple releaseReadLock = (Tuple) enumeration.nextElement();
			  if (Debug.ON)
            Debug.out(2, new StringBuffer().append("releaseReadLock=").append(releaseReadLock).toString());
				// Get the Tuple of interest by parsing it apart.
		    space   = (String) releaseReadLock.getField(0).getValue();
		    // Two fields mean a space lock and three a tuple lock, matching what grantLock
		    // recorded.
		    db  = releaseReadLock.getField(1).getValue();

			  // Space lock = 2 fields: spaceName, TSDB
			  if (releaseReadLock.numberOfFields()==2)
		  		unlockSpace(db, transID_, space);
			  // Tuple lock = 3 fields: spaceName, TSDB, TupleID
			  else
			  {
			    tupleID = (TupleID) releaseReadLock.getField(2).getValue();
		  		unlockTuple(db, transID_, space,tupleID);
			  }
		  }

  	  // Get all the write locks for this transaction
      synchronized (this)
      {
        // Write locks are released only after all read locks. The write vector is expected here
        // because beginTrans creates both vectors together.
        temp = (Vector)((Vector) _writeLocks.get(intObject)).clone();
        _writeLocks.remove(intObject);
      }
      // Release the write locks
      enumeration = temp.elements();
	    while (enumeration.hasMoreElements())
  	  {
    		Tuple releaseWriteLock = (Tuple) enumeration.nextElement();
        if (Debug.ON)
          Debug.out(2, new StringBuffer().append("releaseWriteLock=").append(releaseWriteLock).toString());

		    space   = (String) releaseWriteLock.getField(0).getValue();
		    db  = releaseWriteLock.getField(1).getValue();

  		  if (releaseWriteLock.numberOfFields()==2)
			    unlockSpace(db, transID_, space);
		    else
		    {
			    tupleID = (TupleID) releaseWriteLock.getField(2).getValue();
			    unlockTuple(db, transID_, space,tupleID);
		    }
	    }

			// Remove the node from the WaitGraph fo this transaction
	    synchronized(this)
	    {
        // The wait-graph node is removed only after every lock has been released.
        _waitForGraph.removeNode(transID_);
	    }
    }
	  catch (TupleSpaceException tse)
	  {
	    // A failure here ends the release early: later locks in the lists and the wait-graph node
	    // stay in place.
	    Debug.out(0, "LockManager.endTrans() - Failure releasing locks",tse);
	  }
	}



 /*
  ********************************************************************

    Method Name:  getTransactionLockmode

    Input      :  TSDB    db_ - TSDB that the lock is in
                  String  space_ - string that represents the name of the space being locked
                  TupleID tupleID_ - id for the tuple being locked
                  int     trans_ID - int that represents the trans being checked

    Output     :  none

    Description:  This method is called to find out a current lock
                  mode on a space or a tuple that a transaction is
                  waiting on.  It returns the lock mode that is
                  currently being held by this transaction.

  **********************************************************************
  */
 public int getTransactionLockmode(TSDB db_, String space_,TupleID  tupleID_, int transID_)
 {
   // Returns _NO_LOCK when nothing matches or the lock is no longer held. Write locks are searched
   // first, and the read list only if none matched.
   int returnMode = LockManager._NO_LOCK;

   String lockname=null;
   Integer  intObject = null;
   Vector   readV = null;
	 Vector   writeV = null;
	 Tuple    template = null;
   Tuple    lock = null;

	 try
   {
		 intObject = new Integer(transID_);
     if (tupleID_ == null)
       lockname = space_;
     else
       lockname = new StringBuffer().append(space_).append(":").append(tupleID_.getID()).toString();

		 readV = (Vector) (_readLocks.get(intObject));
		 writeV = (Vector) (_writeLocks.get(intObject));

		 // template to check for: the recorded (space, TSDB) or (space, TSDB, TupleID). The
		 // records carry no mode; it is the one this transaction holds in the lock entry.
		 template = new Tuple( space_,db_);

		 if (tupleID_ != null)
		 template.add(new Field(tupleID_));

		 LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockname);
		 LockRequest holder = (lockEntry == null) ? null : lockEntry.getHolder(transID_);

		 if (writeV != null)
		 {
			 int i = 0;
			 while (i < writeV.size())
			 {
				 lock = (Tuple)writeV.elementAt(i) ;
				 if (holder != null && template.matches(lock))
				 returnMode = holder._lockMode;
				 i++;
			 }
		 }

		 if ((returnMode == LockManager._NO_LOCK) && (readV != null))
     {
       int i = 0;
       while (i < readV.size())
       {
         lock = (Tuple)readV.elementAt(i) ;
         if (holder != null && template.matches(lock))
          returnMode = holder._lockMode;
         i++;
       }
     }

     if (returnMode != LockManager._NO_LOCK)
       Debug.out(new StringBuffer().append("getTransactionLockMode: lock=").append(lock).toString());
	 }
	 catch ( Exception e )
	 {
     // Any exception is logged, and the mode found so far is returned.
     Debug.out(e);
	 }

	 return returnMode;
 }
 /*
  ********************************************************************

    Method Name:  grantLock

    Input      :  TSDB         db_ - TSDB that the transaction is in
                  LockRequest  lockRequest_
                  String       spaceName_ - string that represents the name of the space being locked
                  int          transID_ - int that represents the trans id being checked
                  int          lockMode_ - current mode of the lock

    Output     :  none

    Description:  This method is called to grant a lock to a request.
                  It extracts a few needed pieces of information and then
                  adds the lock to the appropiate vector and updates any
                  necessary data structures with the new information.

  **********************************************************************
  */
	private void grantLock(TSDB db_, LockRequest lockRequest_, String spaceName_, TupleID tupleID_,
                         int transID_, int lockMode_) throws LMAbortedException
	{
    // The lock entry for this key must already be in the table; obtainLock puts it there before
    // granting.
    Integer  intObject = new Integer(transID_);
    LockEntry   lockEntry   = null;
    Vector      lockHolders = null;
    Vector      lockWaiters = null;
    Vector      v = null;
    // The recorded tuple is (space, TSDB) for a space lock and (space, TSDB, TupleID) for a tuple
    // lock; endTrans tells them apart by field count.
    Tuple       Lock = new Tuple();

    try
    {
		  // Add this lock to the Tuple being used by TSpaces
      Lock.add(new Field(spaceName_));
      Lock.add(new Field(db_));
      if (tupleID_!=null)
			  Lock.add(new Field(tupleID_));
    }
    catch (TupleSpaceException tse)
		{
	     tse.printStackTrace();
       throw new LMAbortedException("TupleSpace Exception in Lock Process");
    }

		String  name = spaceName_;
		if (tupleID_ != null)
      name = new StringBuffer().append(spaceName_).append(":").append(tupleID_.getID()).toString();

    // Let's synchronized this to be safe
		synchronized( this )
		{
			// Change the various data structures to reflect that a lock now exits
		  lockEntry = (LockEntry) _lockHashTable.get(name);
		  // Moves the request from waiters to holders. The removal does nothing for a first-try
		  // grant that never queued.
		  lockHolders = lockEntry._lockHolders;
		  lockWaiters = lockEntry._lockWaiters;
      lockHolders.addElement(lockRequest_);
      lockWaiters.removeElement(lockRequest_);
      // A first holder sets the entry mode as granted; beside other holders the entry takes the
      // mode covering its old mode and the granted one, so a weaker grant never lowers it.
      lockEntry._lockMode = (lockHolders.size() == 1) ? lockMode_ : _LockChart[ lockEntry._lockMode ][ lockMode_ ];

		  if (Debug.ON)
        Debug.out(2, new StringBuffer().append(transID_).append( ": Lock Granted").toString());

			// Set the lock to the correct _READ_MODE
      if (lockMode_ == _READ_MODE || lockMode_ == _INTENTION_READ_MODE)
      {
        // Read and intention read are recorded in the read list, and write, intention write and
        // read intention write in the write list.
        v = (Vector) _readLocks.get(intObject);
        if (v != null)
          v.addElement(Lock);
        else
        {
          Debug.out(0, "LockManager.grant(): readLocks vector is null");
          Debug.out(0, lockRequest_);
          Debug.out(0, spaceName_);
          Debug.out(0, lockEntry);
          Debug.out(0, this);
          db_.verifyTransaction(_transactionMgr.getClientID(transID_));
        }
		  }
		  // Set the lock to the correct _WRITE_MODE
      if (lockMode_ == _WRITE_MODE || lockMode_ == _INTENTION_WRITE_MODE || lockMode_ == _READ_INTENTION_WRITE_MODE)
      {
        v = (Vector) _writeLocks.get(intObject);
        if (v != null)
          v.addElement(Lock);
        else
        {
          Debug.out(0, "LockManager.grant(): writeLocks vector is null");
          Debug.out(0, lockRequest_);
          Debug.out(0, spaceName_);
          Debug.out(0, lockEntry);
          Debug.out(0, this);
        }
      }
    }
  }
 /*
  ********************************************************************

    Method Name:  iscompatible

    Input      :  int requestedMode_ - mode of lock requested
                  int currentMode_ - current mode of the lock

    Output     :  boolean

    Description:  This method is called from to determine whether a newly requested lock
                  mode is compatible with the current mode of a lock.
  **********************************************************************
  */
  private static boolean iscompatible(int requestedMode_, int currentMode_)
  {
    // _LockCompat is symmetric, so swapping the two arguments gives the same answer, and callers
    // pass them in either order. A mode above _MAX_LOCK_VALUE, including _DEAD_LOCKED_MODE (6), is
    // reported and treated as incompatible, so a request marked deadlocked never matches. A
    // negative mode is not checked here.
    if ((requestedMode_ <= _MAX_LOCK_VALUE) &&  (currentMode_ <= _MAX_LOCK_VALUE))
    {
      boolean result = _LockCompat[ requestedMode_ ][ currentMode_ ];

      if (Debug.ON)
        Debug.out(2, new StringBuffer().append("Compatible: ").append(Mode[requestedMode_]).append(":").append(
            Mode[currentMode_]).append("=").append(result).toString());

      return(result);
    }
    else
    {
      System.out.println(new StringBuffer().append("Lock Error:  Current = ").append(currentMode_).append(", ")
          .append(" Requested = ").append(requestedMode_).toString());
      return( false );
    }
  }
 /*
  ********************************************************************

    Method Name:  lockSpace

    Input      :  Object db_ - The TSDB being used for this space
                  int transID_ - Transaction id
                  String spaceName_ - the name of the space being locked
                  int lockMode_ - the mode in the space should be locked
                  long timeout_ - a timeout value

    Output     :  none

    Description:  This method is called to lock the entire space.

  **********************************************************************
  */
  public void lockSpace(Object db_, int transID_, String spaceName_,
                               int lockMode_, long timeout_ )
                               throws LMAbortedException
  {
    if (Debug.ON)
      Debug.out(2, new StringBuffer().append(transID_).append( ": Locking space ").append(spaceName_).append(" in ").append(
          Mode[lockMode_]).append(" mode").toString());

    // Attempt to get a lock from the TSDB we're working with
		synchronized( db_ )
		{
      // A null tuple ID makes obtainLock use the space name as the key.
      TupleID tupleID_ = null;
      // One request object is reused on every retry, so queue removals and the deadlock mark
      // always refer to the same instance.
      LockRequest lockRequest = new LockRequest( transID_, lockMode_, Thread.currentThread() );
      // Try to get the lock for this transaction
      boolean gotLock = false;
      while (!gotLock)
      {
			  gotLock = obtainLock((TSDB) db_, lockRequest, transID_, spaceName_, tupleID_, lockMode_, timeout_ );
        if (!gotLock)
        {
			    if (Debug.ON)
            Debug.out(2, new StringBuffer().append(transID_).append(": Going to wait").toString());
			    try
			    {
				    // Go to sleep and wait for a notify or an interrupt
				    db_.wait();
				    if (Debug.ON)
              Debug.out(2, new StringBuffer().append(transID_).append(": returned from wait").toString());
			    }
			    catch (InterruptedException e)
			    {
      			// An interrupt while the request is marked _DEAD_LOCKED_MODE is treated as a
      			// deadlock: the request leaves the queue, the transaction is aborted and the
      			// caller gets LMAbortedException. Any other interrupt just loops back to
      			// obtainLock.
      			if( lockRequest._lockMode == LockManager._DEAD_LOCKED_MODE )
      			{
      			  Debug.out(0, new StringBuffer().append(transID_).append(": DeadLock detected").toString());
      			  Debug.out(0, this.toString() );

                // Let's figure out which space just deadlocked
      			  LockEntry lockEntry = (LockEntry) _lockHashTable.get(spaceName_);
      			  lockEntry.removeWaiter( transID_ );

                // Let the transaction manager abort this transaction
      			  TSServer.getTransMgr().abortTrans(
                            TSServer.getTransMgr().getClientID(transID_) );

      			  throw new LMAbortedException();
      			}
      			else
              if (Debug.ON)
                Debug.out(2, new StringBuffer().append(transID_).append(": lockSpace received a notify signal").toString());
	        }
          finally
          {
             // Check to see if the transaction is still valid
            if (!_transactionMgr.isValidTransaction(transID_))
            {
			         // This runs after every wake-up, including the deadlock path. A throw here
			         // replaces any exception already thrown by the catch block above.
			         Debug.out("lockSpace: Transaction has already been aborted");
			         LockEntry lockEntry =(LockEntry)_lockHashTable.get(spaceName_);
			         lockEntry.removeWaiter(transID_);
			         throw new LMAbortedException();
		        }
	        }
				}
        }
			}
  }
 /*
  ********************************************************************

    Method Name:  lockTuple

    Input      :  Object db_ - The TSDB being used for this space
                  int transID_ - Transaction id
                  String spaceName_ - the name of the space being locked
                  TupleID tupleID_ - id used to identify the tuple
                  int lockMode_ - the mode in the space should be locked
                  long timeout_ - a timeout value

    Output     :  none

    Description:  This method is called to lock a single tuple.
                  It attempts to make a lock in the tuple space.

  **********************************************************************
  */
  public void lockTuple( Object db_, int transID_, String spaceName_, TupleID tupleID_,
                                     int lockMode_, long timeout_ )
                                     throws LMAbortedException
  {
    // tupleID_ must not be null; the key is built before any lock is taken.
    String  tupleName = new StringBuffer().append(spaceName_).append(":").append(tupleID_.getID()).toString();
		Integer  intObject = new Integer(transID_);
    // Attempt to get a lock from the TSDB we're working with
		synchronized( db_ )
		{
 			if (Debug.ON)
        Debug.out(2, new StringBuffer().append(transID_).append(": Locking tuple ").append(tupleName).append(" in ").append(
            Mode[lockMode_]).append(" mode").toString());

      LockRequest lockRequest = new LockRequest(transID_, lockMode_, Thread.currentThread() );

			// Let's attempt to get a lock on this tuple
			boolean gotLock = false;
			while (!gotLock)
			{
 		    gotLock = obtainLock((TSDB) db_, lockRequest, transID_, spaceName_, tupleID_, lockMode_, timeout_ );
        if (!gotLock)
        {
			    if (Debug.ON)
            Debug.out(2, new StringBuffer().append(transID_).append(": Going to wait").toString());
			    try
			    {
				    // Go to sleep waiting for a notify or an interrupt
				    db_.wait();
				    if (Debug.ON)
              Debug.out(2, new StringBuffer().append(transID_).append(": returned from wait").toString());
			    }
			    catch (InterruptedException e)
			    {
            if( lockRequest._lockMode == LockManager._DEAD_LOCKED_MODE )
            {
	            Debug.out(0, new StringBuffer().append(transID_).append( ": DeadLock detected Locking tuple " ).append(tupleName).append( " in " ).append(
                  Mode[lockMode_]).append(" mode").toString());
  					  Debug.out(0, this.toString() );

              // Let's figure out which space just deadlocked
              LockEntry lockEntry =(LockEntry)_lockHashTable.get(tupleName);
              lockEntry.removeWaiter( transID_ );

              // Let the transaction manager abort this transaction
              TSServer.getTransMgr().abortTrans(
                         TSServer.getTransMgr().getClientID(transID_) );

              throw new LMAbortedException();
				    }
 				    else
              if (Debug.ON)
                Debug.out(2, new StringBuffer().append(transID_).append(": lockTuple: I received a notify signal").toString());
			    }
          finally
          {
			      // Check to see if the transaction is still valid
            if (!_transactionMgr.isValidTransaction(transID_))
            {
			         Debug.out("lockTuple: Transaction has already been aborted");
			         LockEntry lockEntry =(LockEntry)_lockHashTable.get(tupleName);
			         lockEntry.removeWaiter(transID_);
			         throw new LMAbortedException();
		        }
	        }
        }
      }
    }
  }
 /*
  ********************************************************************

    Method Name:  main

    Input      :  String[] argv - any arguments passed in

    Output     :  none

    Description:  This is the main method that is called when this class
                  is run from the command line.  Currently it sets the
                  Debug Level and just calls the iscompatible method
                  a few times.

  **********************************************************************
  */
  public static void main(String[] argv)
  {
    Debug.setDebugOn(2, true);

    // Modes 1 to 5 only; unlocked is left out because every mode is compatible with it.
    for (int i = 1; i <= _MAX_LOCK_VALUE; i++)
      for (int j = 1; j <= _MAX_LOCK_VALUE; j++)
        iscompatible(i, j);
  }
 /*
  ********************************************************************

    Method Name:  obtainLock

    Input      :  TSDB  db_ - The TSDB being used for this space
                  LockRequest lockRequest_ - A LockRequest
                  int transID_ - Transaction id
                  String spaceName_ - the name of the space being locked
                  TupleID tupleID_ - id used to identify the tuple
                  int lockMode_ - the mode in the space should be locked
                  long timeout_ - a timeout value

    Output     :  boolean - true if the lock was obtained

    Description:  This method is called to lock a space or a tuple.
                  It attempts to make a lock in the tuple space.

  **********************************************************************
  */
  // Try to get a lock for the appropiate data space being used
  private boolean obtainLock( TSDB db_, LockRequest lockRequest_, int transID_,
                            String spaceName_, TupleID tupleID_, int lockMode_,
                            long timeout_ )
                            throws LMAbortedException
  {
    // Determine the name of the appropiate item to lock for either a space or a tuple
		String  lockKey = null;
    if (tupleID_ != null)
      lockKey = new StringBuffer().append(spaceName_).append(":").append(tupleID_.getID()).toString();
    else
      lockKey = spaceName_;

    // Is the current lock entry for this key in the hashtable
		LockEntry lockEntry =(LockEntry)_lockHashTable.get(lockKey);

    // Is it a LockEntry and does this transaction already have a lock on it?
    if( lockEntry != null )
    {
        LockRequest holder=lockEntry.getHolder(transID_);
        if(holder!=null)
        {
          // The hashtable contains a lock hold by our transaction for this space
          int heldMode=lockEntry._lockMode;
	  			int ownMode = holder._lockMode;


					// Fast path for a transaction that already holds this entry. If the request is
					// compatible with the entry mode and _LockChart leaves the entry mode
					// unchanged, the entry already covers the request and it succeeds at once.
					// Example: the entry is read (1), this transaction holds intention read (3)
					// and asks for read (1). _LockChart[1][1] is 1, so the entry covers it.
					// _LockChart[3][1] is 1, not 3, so the old holder record is swapped for the
					// new read request.
					if (_LockCompat[heldMode][lockMode_])
					if (_LockChart[heldMode][lockMode_]==heldMode)
					{
						//exact compatibility
            if (_LockChart[ownMode][lockMode_]!=ownMode)
            {
											//raise hold to same level ...
							lockEntry.removeHolder(transID_);
							lockEntry._lockHolders.addElement(lockRequest_);
            }
            return(true);
          }
      }
		}
    // Declare some variables
		Enumeration e = null;
		LockRequest grantedRequest = null;
    LockRequest waitingRequest = null;
		Vector lockHolders = null;
		Vector lockWaiters = null;
		boolean gotLock = false;

		// Check to see if there is a lock on this particular database item:
		if (lockEntry == null)
    {
			// There were no prior locks on this item:  build a new entry
      //and make the following associations:
			// Lock Entry = Key
			// lockEntry = LockEntry
      lockEntry   = new LockEntry();
			_lockHashTable.put(lockKey, lockEntry);
    }

    // Set up various variables we'll need for doing the following check:
		lockHolders = lockEntry._lockHolders;
		lockWaiters = lockEntry._lockWaiters;

		int currLockMode = lockEntry._lockMode;

    // Try to get the lock for the transaction
    if( currLockMode == _UNLOCKED_MODE )
    {
      // Great that tuple is empty, just grant the lock
      grantLock(db_, lockRequest_, spaceName_, tupleID_, transID_, lockMode_);
      gotLock = true;

    }

    // There is no one holding a lock but the lock is not in UNLOCKED mode:
		else if (lockHolders.isEmpty())
    {
      // Holders are empty but a mode is set. This is logged and the lock granted anyway, and
      // grantLock overwrites the stale mode.
      Debug.out( 0, new StringBuffer().append("obtainLock(): No Lock Holders but Lock was set to ").append(
                  Mode[currLockMode]).append(" lockEntry=").append(lockEntry).toString() );
   		grantLock(db_, lockRequest_, spaceName_, tupleID_,  transID_, lockMode_);
   		gotLock = true;
    }

    else // (currLockMode != _UNLOCKED_MODE)
    {
			// Is the lock entry for the current transaction already in the hash table?
			grantedRequest = lockEntry.getHolder(transID_);
      if (grantedRequest != null)
		  {
          if (Debug.ON)
          {
            Debug.out(2, new StringBuffer().append(transID_).append(": Already a holder current = ").append(
                Mode[currLockMode]).append(" requested = ").append(Mode[lockMode_]).toString());
          }
          // Have we already got this lock mode set?
          if (currLockMode == lockMode_)
          {
              // Well I guess we can't do a much better job here
              if (Debug.ON)
                Debug.out(2, new StringBuffer().append(transID_).append(": Lock already held").toString());
              gotLock = true;
          }

          // Another possibility is that a _WRITE_MODE already exists
          else if (currLockMode == _WRITE_MODE)
		        {
              if (Debug.ON)
                Debug.out(2, new StringBuffer().append(transID_).append(": Write Lock already held").toString());
              // A write mode on the entry covers any request.
              gotLock = true;
          }
          // Current lock mode differs from requested lock mode: lets try to get that lock
          else
          {
             // The upgrade may block inside upgradeSpaceLock or upgradeTupleLock. Re-entering the
             // TSDB monitor the caller already holds works because Java monitors are reentrant,
             // and wait() there releases it.
             if (tupleID_ == null)
					     upgradeSpaceLock(db_, transID_, spaceName_, lockMode_);
             else
					     upgradeTupleLock(db_,  transID_, spaceName_, tupleID_, lockMode_);
			       // Reached only once the upgrade returns; a failed upgrade leaves by
			       // LMAbortedException.
			       gotLock = true;
		      }

      }
		}

    // We were able to obtain the appropiate lock return a success
    if (gotLock)
    {
      return(true);
    }
    else // (!gotLock)
    {
      // We were unable to get the lock.
      lockEntry.removeWaiter(transID_);

			// Once anyone is queued, a new request joins the tail even if it would be compatible,
			// so it never overtakes a waiter. A retry from the wait loop was just removed by
			// removeWaiter above, so it also re-enters at the tail.
			if (!lockWaiters.isEmpty())
      {
        // Add that lock we just made to the list of waiters
				lockWaiters.addElement(lockRequest_);

				// WOW: we may need to draw conversion deadlock wait-for edges at this point?
				boolean setedge = false;
        return(false);
      }

		  // A pending upgrade also blocks new grants, so newcomers with compatible modes cannot
		  // keep an upgrading holder waiting.
		  Vector upgradeWaiters = lockEntry._upgradeWaiters;

			// Is the list of upgrades empty for this item?
      if (upgradeWaiters.size() == 0 && iscompatible(lockEntry._lockMode, lockMode_))
			{
        grantLock(db_, lockRequest_, spaceName_, tupleID_, transID_, lockMode_);
        gotLock = true;
			}
			else 
			{
    		lockWaiters.addElement(lockRequest_);
				gotLock = false;
	  	}
		}
    return(gotLock);
  }
 /*
  ********************************************************************

    Method Name:  releaseLock

    Input      :  int transID_ - The id for this transaction
                  String spaceName_ - space being used for this transaction
                  TupleID tupleID_ - id used to identify the tuple

    Output     :  none

    Description:  This method is called to release a lock that had
                  been acquired as a part of a transaction.
  **********************************************************************
  */
  private void releaseLock(int transID_, String spaceName_, TupleID tupleID_)
  {
    // Re-use or build a name for the database item that needs to be locked:
		// either a space or a tuple
		String  lockName = spaceName_;

		if (tupleID_ != null)
      lockName = new StringBuffer().append(spaceName_).append(":").append(tupleID_.getID()).toString();

		if (Debug.ON)
      Debug.out(2, new StringBuffer().append(transID_).append( ": Unlocking ").append(lockName).toString());

		Enumeration e = null;
		LockRequest grantedRequest = null;
    LockRequest waitingRequest = null;
    LockRequest lockRequest = null;
		boolean foundDeadlock = false;

		// Is there a lock on this item?
    LockEntry lockEntry =(LockEntry)_lockHashTable.get(lockName);

    // An unknown key is only logged.
    if( lockEntry == null )
    {
       Debug.out(new StringBuffer().append("releaseLock: null lockEntry??? ").append(lockName).append(" ").append(
           transID_).toString());
			return;
    }
    else if( lockEntry.empty() )
    {
      // An empty entry is dropped without waking anyone.
      _lockHashTable.remove( lockName );

       Debug.out( new StringBuffer().append("releaseLock: remove empty lockEntry: ").append(lockName).append(" ").append(
           transID_).toString() );
      return;
    }

    Vector lockHolders = lockEntry._lockHolders;
		Vector lockWaiters = lockEntry._lockWaiters;
		Vector upgradeWaiters = lockEntry._upgradeWaiters;
    LockRequest holder;
    Thread waitingThread;

		// This transaction is removed as waiter, upgrader and holder alike, so a release also
		// cancels its pending requests on this entry.
		lockEntry.removeWaiter(transID_);
    lockEntry.removeUpgrader( transID_ );

    boolean removed=lockEntry.removeHolder(transID_);
    if(!removed)
    {
       Debug.out( new StringBuffer().append("releaseLock: Lock released was not in list of lock holders. ").append(
           lockName).append(" ").append(transID_).toString() );
    }


		//Since nobody else can hold a lock lower, we will always be
		//broadcasting based on the released lock's mode
		int tobeLockMode = _UNLOCKED_MODE;

    // Was there an upgrade lock that could use this transaction's lock?
    if( upgradeWaiters.size() > 0 && lockHolders.size() == 1 )
    {
      // See if the upgrade lock we found can inherit this transaction's lock
      holder = (LockRequest)lockHolders.elementAt(0);
      // An upgrade can go ahead only when exactly one holder remains. The folded mode then starts
      // from the upgrader's combined mode, and its thread is interrupted so it retries
      // upgradeLock, which grants a sole holder without a compatibility check.
      LockRequest upgradeRequest = lockEntry.getUpgrader( holder._transID );

      if (upgradeRequest != null)
      {
         tobeLockMode = upgradeRequest._lockMode;

         waitingThread = upgradeRequest._thread;
         if (Debug.ON)
           Debug.out(2, new StringBuffer().append("Sending interrupt to Upgrade ").append(
               waitingThread.getName()).toString());
         waitingThread.interrupt();
      }
    }

    e = lockHolders.elements();
    while( e.hasMoreElements() )
		{
      holder = (LockRequest)e.nextElement();
			int nextLockMode = holder._lockMode;
      // Fold each remaining holder's mode through _LockChart, starting from unlocked or from the
      // pending upgrade. Example: holders in read (1) and intention read (3) give _LockChart[0][1]
      // = 1, then _LockChart[1][3] = 1, so the entry becomes read.
      tobeLockMode = LockManager._LockChart[ tobeLockMode ][ nextLockMode ];
    }

    e = lockWaiters.elements();
		while (e.hasMoreElements())
		{
	    waitingRequest = (LockRequest) e.nextElement();
      waitingThread = waitingRequest._thread;

      // A waiter marked _DEAD_LOCKED_MODE is not woken here. It is only noted, and it leaves the
      // queue after this pass so the enumeration is not disturbed.
      if( waitingRequest._lockMode == LockManager._DEAD_LOCKED_MODE )
			{
				foundDeadlock = true;
			}
      else if (waitingThread!=Thread.currentThread()
               && iscompatible(waitingRequest._lockMode,tobeLockMode))
      {
        if (Debug.ON)
          Debug.out(2, new StringBuffer().append("Sending interrupt to ").append(waitingThread.getName()).toString());
        // The releasing thread itself is skipped. Interrupting a thread that is not yet in wait()
        // leaves its interrupt flag set, so its next wait() throws at once and it retries instead
        // of sleeping.
        waitingThread.interrupt();
			}
    }

		if( lockEntry._lockMode != tobeLockMode )
		{
			if (Debug.ON)
         Debug.out( new StringBuffer().append("releaseLock: change ").append(lockName).append(" ").append(
             Mode[ lockEntry._lockMode ] ).append(" to ").append(Mode[ tobeLockMode ]).toString() );
		  lockEntry._lockMode = tobeLockMode;
		}

    // An upgrade deadlock was detected during the last search for waiters, then
		//remove the waiter from the list that was sleeping
		if( foundDeadlock )
		{
      for (int i = 0; i < lockWaiters.size(); i++)
      {
        waitingRequest = (LockRequest)lockWaiters.elementAt( i );
				if( waitingRequest._lockMode == LockManager._DEAD_LOCKED_MODE )
				{
					// WOW: this could be bad ... any side effects?
					lockWaiters.removeElementAt( i );
					// Step back after a removal so the element shifted into slot i is checked too.
					i--;
        }
      }
    }

    // Check to see if this was the last lock on the transaction's lock
    // chain and remove that lock out of the lock's hashtable
    if( lockEntry.empty() )
    {
      // Drop the entry once empty() reports nothing left on it, so released keys do not stay in
      // the table.
      _lockHashTable.remove( lockName );
      if (Debug.ON)
        Debug.out( new StringBuffer().append("releaseLock: remove lockEntry: ").append(lockName).toString() );
    }
  }
 /*
  ********************************************************************

    Method Name:  shutdown

    Input      :  none

    Output     :  none

    Description:  This method is called to indicate that the system wishes
                  the lock manager to stop running.  It stops the Wait Graph
                  from running.
  **********************************************************************
  */
  public void shutdown()
  {
		// Shutdown the wait graph
    _waitForGraph.shutdown();
  }
 /*
  ********************************************************************

    Method Name:  testLock

    Input      :  Object db_ - the database name being used
                  String spaceName_ - the space name in question
                  TupleID tupleID_ - the tuple being used

    Output     :  int - the current lock mode

    Description:  This method will test a current lock mode and is not
                  acquiring a lock.

  **********************************************************************
  */
	public int testLock(Object db_, String spaceName_, TupleID tupleID_)
	{
    // Returns unlocked when no entry exists. Nothing is acquired, so the answer can change as soon
    // as the TSDB monitor is released.
    int lockMode = _UNLOCKED_MODE;
    synchronized( db_ )
    {
      LockEntry lockEntry   = null;
      String  name = null;

			try
      {
				// Determine the name of the item to be examined
			  name = spaceName_;
        if (tupleID_ != null)
          name = new StringBuffer().append(spaceName_).append(":").append(tupleID_.getID()).toString();

        // Get its lock entry out of the hashtable
			  lockEntry = (LockEntry) _lockHashTable.get(name);

        // Extract out the current lock mode being used
        if (lockEntry != null)
               lockMode = lockEntry._lockMode;

        if (Debug.ON)
        {
          Debug.out(2, new StringBuffer().append("lockEntry: ").append(lockEntry).toString());
		    }
		  }
      catch (Exception e)
      {
			  Debug.out(0,e);
      }
    }
		// Return the current lock mode
		return( lockMode );
  }
 /*
  ********************************************************************

    Method Name:  toString

    Input      :  none

    Output     :  String

    Description:  This is a utility method that's used for general
                  debugging.  It prints out the contents of the LockManager.

  **********************************************************************
  */
	public String toString()
	{
    StringBuffer sb = new StringBuffer("");
    // The cap is checked before each entry, so the text can run past 5000 characters by one entry.
    int limit = 5000;

    Enumeration e;
    LockEntry le;
    String  key;
    Object  transKey;
    Tuple t;
    Vector v;

    sb.append( new StringBuffer().append("LockManager: LockHashTable ").append(_lockHashTable.size()).append(" entries\n").toString() );
		e = _lockHashTable.keys();
    while( e.hasMoreElements() && sb.length() < limit )
    {
      key = (String) e.nextElement();
			le = (LockEntry) _lockHashTable.get(key);
      sb.append( new StringBuffer().append(" ").append(key).append(": ").append("Lock Entry=").append(
          Mode[le._lockMode]).append("\n").toString() );
			if (le._lockHolders.size() > 0)
        sb.append( new StringBuffer().append("       Holders=").append(le._lockHolders.toString()).append("\n").toString() );

			if (le._lockWaiters.size() > 0)
				sb.append( new StringBuffer().append("       Waiters=").append(le._lockWaiters.toString()).append("\n").toString() );

			if (le._upgradeWaiters.size() > 0)
				sb.append( new StringBuffer().append("       Upgrade=").append(le._upgradeWaiters.toString()).append("\n").toString() );

		}

    e = _readLocks.keys();
		if (e.hasMoreElements()) sb.append("\n");

    try
    {
      while (e.hasMoreElements() && sb.length() < limit)
      {
        transKey = e.nextElement();
        v = (Vector) _readLocks.get(transKey);
        sb.append( new StringBuffer().append(" ").append(transKey).append(": ").append("readLocks=[").toString() );
        for (int i=0;i<v.size(); i++)
        {
          t = (Tuple) v.elementAt(i);
          sb.append( new StringBuffer().append("[").append(t.getField(0).getValue()).toString() );
          if (t.numberOfFields()>2) sb.append( new StringBuffer().append(";").append(t.getField(2).getValue()).toString() );
          sb.append("] ");
        }
        sb.append("]\n");
      }
    }
    catch (TupleSpaceException tse)
    {
      Debug.out(tse);
    }

    e = _writeLocks.keys();
		if (e.hasMoreElements()) sb.append("\n");

    try
    {
      while ( e.hasMoreElements() && sb.length()<limit)
      {
        transKey = e.nextElement();
        v = (Vector) _writeLocks.get(transKey);
        if (v != null)
        {
          sb.append( new StringBuffer().append(" ").append(transKey).append(": ").append("writeLocks=[").toString() );
          for (int i=0;i<v.size(); i++)
          {
            t = (Tuple) v.elementAt(i);
            sb.append(t.getField(0).getValue());
            if (t.numberOfFields()>2) sb.append( new StringBuffer().append(";").append(t.getField(2).getValue()).toString() );
            sb.append("] ");
          }
        }
        else sb.append( new StringBuffer().append(" ").append(transKey).append(": null").toString() );
        sb.append("]\n");
      }
    }
    catch (TupleSpaceException tse)
      { Debug.out(tse); }

    return(sb.toString());
	}
 /*
  ********************************************************************

    Method Name:  unlockSpace

    Input      :  Database db_ - current database being used
                  int transID_ - current transaction being used
                  String spaceName_ - the name of the space being unlocked

    Output     :  none

    Description:  This method is used to unlock a space from a
                  particular transaction.
  **********************************************************************
  */
  public void unlockSpace(Object db_, int transID_, String spaceName_)
  {
		synchronized( db_ )
		{
			// The release and notifyAll run under the same TSDB monitor the lock loops wait on, so
			// each thread waiting on it wakes and retries.
			releaseLock( transID_, spaceName_, null );
			// Send a notify to any threads that may be waiting on this lock
			db_.notifyAll();
    }
  }
 /*
  ********************************************************************

    Method Name:  unlockTuple

    Input      :  Database db_ - current database being used
                  int transID_ - current transaction being used
                  String spaceName_ - the name of the space containing the tuple
                  TupleID tupleID_ - id used to identify the tuple

    Output     :  none

    Description:  This method is used to unlock a tuple from a
                  particular transaction.
  **********************************************************************
  */
  public void unlockTuple(Object db_,
                          int transID_, String spaceName_, TupleID TupleID_)
  {
		synchronized( db_ )
		{
			releaseLock( transID_, spaceName_, TupleID_ );
			// Send a notify to any threads that may be waiting on this lock
			db_.notifyAll();
    }
  }
 /*
  ********************************************************************

    Method Name:  upgradeLock

    Input      :  LockRequest upgradeRequest_ -
                  int transID_ - current transaction being used
                  String spaceName_ - the name of the space being unlocked
                  TupleID tupleID_ - id used to identify the tuple
                  int lockMode_ - the mode of lock to use

    Output     :  boolean - are we allowed to do this?

    Description:  This method is used to upgrade the lock currently held by a
                  transaction to a new and higher mode.  Obviously, the new
                  mode must be compatible with any and all other locks on the
                  particular space or tuple.
  **********************************************************************
  */
  private boolean upgradeLock( LockRequest upgradeRequest_, int transID_,
                               String spaceName_, TupleID tupleID_,
                               int lockMode_ )
                               throws LMAbortedException
  {
		String  lockName = spaceName_;
    if (tupleID_!=null)
      lockName = new StringBuffer().append(spaceName_).append(":").append(tupleID_.getID()).toString();

		if (Debug.ON)
      Debug.out(2, new StringBuffer().append(transID_).append(": Upgrade ").append(lockName).append(" to ").append(
          Mode[lockMode_]).toString());

		LockRequest waitingRequest = null;
		Enumeration e = null;

    // The caller must already have an entry under this key.
    LockEntry lockEntry =(LockEntry)_lockHashTable.get(lockName);
		Vector lockHolders = lockEntry._lockHolders;
		Vector lockWaiters = lockEntry._lockWaiters;
		Vector upgradeWaiters = null;
		// The target is the mode covering both the entry mode and the request. Example: entry read
		// (1) with request write (2) gives 2; entry intention read (3) with request read (1) gives
		// 1.
		int newLockMode = _LockChart[ lockEntry._lockMode ][ lockMode_ ];
		LockRequest holder = null;

		// Let's first check if the holder is actually holding a lock:
		boolean holding = false;
		e = lockHolders.elements();
		while( e.hasMoreElements() )
    {
			holder = (LockRequest)e.nextElement();
		  if( holder._transID == transID_ )
      {
				holding = true;
			  // holder now refers to this transaction's own holder record, which is raised to the
			  // new mode on success.
			  break;
			}
		}

		//Verify that you actually have an upgradeable lock
		if( !holding )
		{
			if (Debug.ON)
        Debug.out(2, "Must be a lock holder to call upgrade");
			throw new LMAbortedException("Invalid Upgrade request");
		}

		//Make sure you don't annoy other requests with double-foresight
		//You can't upgrade to the same level but pretend that you did
		upgradeRequest_._lockMode = newLockMode;

		// A sole holder may always upgrade. Otherwise the target must be compatible with the
		// current entry mode. Two readers where one asks for write give write against read, false,
		// so it waits. Two intention readers where one asks for intention write give
		// _LockChart[3][4] = 4, which is compatible with 3, so it is granted.
		boolean upgradeOK = false;

    // Are we allowed to proceed?
		if (lockHolders.size() == 1)
			upgradeOK = true;
		else 
		{	
			if (iscompatible(newLockMode, lockEntry._lockMode))
	  	{
				upgradeOK = true;
			}
  	}

  	if (upgradeOK)
  	{
			holder._lockMode =  newLockMode;
			// A granted upgrade drops its upgrade-waiter record; releaseLock and buildWaitGraph
			// would otherwise still act on it.
			lockEntry.removeUpgrader( transID_ );
			lockEntry._lockMode = newLockMode;
      if (Debug.ON)
        Debug.out(2, new StringBuffer().append(transID_).append(": Upgrade to ").append(
            Mode[newLockMode]).append(" granted").toString());
      return(true);
    }
    // We're not allowed to proceed: lets wait
    else
    {
			// The same request object is retried, so it is queued only once. releaseLock
			// interrupts its thread when this transaction becomes the sole holder.
			upgradeWaiters = lockEntry._upgradeWaiters;

			// Check to see if an upgrade waiter was already added
			if (lockEntry.getUpgrader( transID_ ) == null)
				upgradeWaiters.addElement( upgradeRequest_ );

      return(false);
    }
  }
 /*
  ********************************************************************

    Method Name:  upgradeSpaceLock

    Input      :  TSBD  db_ - existing TSDB being used
                  int transID_ - current transaction being used
                  String  space_ - the space being upgraded
                  int  lockMode_ - the mode of lock to use

    Output     :  none

    Description:  This method is used to request a space lock upgrade
                  from one mode to another.
  **********************************************************************
  */
  public void upgradeSpaceLock( Object db_, int transID_,
                                String space_, int lockMode_ )
                                throws LMAbortedException
  {
		synchronized( db_ )
		{
			// Called directly, or from obtainLock while the caller already holds this TSDB
			// monitor.
			LockRequest upgradeRequest = new LockRequest( transID_, lockMode_, Thread.currentThread() );

			boolean gotLock = false;
			while( !gotLock )
			{
				gotLock = upgradeLock( upgradeRequest, transID_, space_, null, lockMode_ );

			  if( !gotLock )
			  {
				  if (Debug.ON)
            Debug.out(2, new StringBuffer().append(transID_).append(": Going to wait").toString());

				  try
				  {
					// Go to sleep waiting for a notify or an interrupt
					  db_.wait();
					  if (Debug.ON)
              Debug.out(2, new StringBuffer().append(transID_).append(": returned from wait").toString());
				  }
				  catch (InterruptedException e)
				  {
            if( upgradeRequest._lockMode == LockManager._DEAD_LOCKED_MODE )
  			     {
                  Debug.out(0, new StringBuffer().append("upgradeSpaceLock ").append(transID_).append(": DeadLock detected").toString());
    			        Debug.out(0, this.toString() );

          			  LockEntry lockEntry = (LockEntry) _lockHashTable.get(space_);
          			  lockEntry.removeUpgrader( transID_ );
                  // Let the transaction manager abort this transaction
          			  TSServer.getTransMgr().abortTrans(
                             TSServer.getTransMgr().getClientID(transID_) );
					        throw new LMAbortedException();
	            }
              else
                if (Debug.ON)
                  Debug.out(2, new StringBuffer().append(transID_).append(": upgradeSpace: I received a notify signal").toString());
				  }
          finally
          {
			  // Check to see if the transaction is still valid
            if (!_transactionMgr.isValidTransaction(transID_))
            {
               Debug.out("UpgradeSpaceLock: Transaction has already been aborted");
			         LockEntry lockEntry = (LockEntry) _lockHashTable.get(space_);
			         lockEntry.removeUpgrader(transID_);
			         throw new LMAbortedException();
		        }
	        }
        }
      }
    }
  }
  // Upgrades a tuple lock; a write upgrade first takes an intention write lock on the space
  public void upgradeTupleLock(Object db_, int transID_, String space_,
                               TupleID tupleID_, int lockMode_ )
                               throws LMAbortedException
	{
		String  lockName = new StringBuffer().append(space_).append(":").append(tupleID_.getID()).toString();

		synchronized( db_ )
		{
			// A write upgrade on a tuple first raises the space to intention write. So this
			// transaction must already hold a lock on the space, and that step may block or abort
			// before the tuple entry is touched.
			if( lockMode_ == _WRITE_MODE )
                        upgradeSpaceLock(db_, transID_, space_, _INTENTION_WRITE_MODE);

			LockRequest upgradeRequest = new LockRequest( transID_, lockMode_, Thread.currentThread() );

			boolean gotLock = false;
			while( !gotLock )
			{
				gotLock = upgradeLock( upgradeRequest, transID_, space_, tupleID_, lockMode_ );
        // Try to get the lock we want
			  if( !gotLock )
			  {
				  if ( Debug.ON )
                  	Debug.out( 2, new StringBuffer().append(transID_).append( ": Going to wait" ).toString() );

				  try
				  {
					  // Go to sleep until a notify or interrupt occurs
                    db_.wait();
					  if ( Debug.ON )
						Debug.out( 2, new StringBuffer().append(transID_).append( ": returned from wait" ).toString() );
				  }
				  catch (InterruptedException e)
			    {
				    if( upgradeRequest._lockMode == LockManager._DEAD_LOCKED_MODE )
				      {
					      Debug.out(0, new StringBuffer().append("UpgradeTupleLock: ").append(space_).append( "  " ).append(transID_).append(": DeadLock detected").toString());
					      Debug.out(this.toString() );

            LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockName);
            lockEntry.removeUpgrader( transID_ );

                                  // Let the transaction manager abort this transaction
            TSServer.getTransMgr().abortTrans(
                                  TSServer.getTransMgr().getClientID(transID_) );
					        throw new LMAbortedException();
	          }
				  else if (Debug.ON)
                  	Debug.out( 2, new StringBuffer().append(transID_).append( ": upgradeTuple: I received a notify signal" ).toString() );
				  }
          finally
          {
			      // Check to see if the transaction is still valid
            if (!_transactionMgr.isValidTransaction(transID_))
            {
               Debug.out("UpgradeTupleLock: Transaction has already been aborted");
			         LockEntry lockEntry = (LockEntry) _lockHashTable.get(lockName);
			         lockEntry.removeUpgrader( transID_ );
			         throw new LMAbortedException();
		        }
	        }
        }
      }
    }
  }

}
