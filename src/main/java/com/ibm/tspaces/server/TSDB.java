package com.ibm.tspaces.server;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.XMLField;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.query.IndexQuery;
import com.ibm.tspaces.server.handler.TSFSmallTS;
import com.ibm.tspaces.server.handler.TSFactory;
import com.ibm.tspaces.server.tsmmdb.MMTupleID;
import com.ibm.tspaces.server.tsmmdb.ResultTuple;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;
import com.ibm.tspaces.server.tsmmdb.TSQuery;
import com.ibm.tspaces.server.tssmalldb.TSSmallDB;
import com.ibm.tspaces.xtuples.TSXQuery;
import com.ibm.tspaces.xtuples.TupleTree;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * Superclass that represents a particular instance of a database and that provides the
 * interface to all database implementations used in the JavaSpaces environment. This class
 * provides database-independent operations.
 */
public abstract class TSDB implements Serializable {

  protected String _tsName;

  /**
   * Transaction log operations *
   */
  protected static final String _LOG_DELETE = "Delete";
  /**
   * Redo and undo compare logged operations against these strings, so changing a value stops
   * records already in a log from replaying.
   */
  protected static final String _LOG_DELETE_ALL = "DeleteAll";
  protected static final String _LOG_INSERT = "Write";

  /**
   * Types of special internal tuple operations on writes and deletes.
   */
  protected static final int _SPECIAL_INSERT = 1;
  /**
   * processXMLField accepts only these two values.
   */
  protected static final int _SPECIAL_DELETE = 2;

  /**
   * Tuples in the space with registered waiters per server
   */
  public Vector _waiters = new Vector();

  /**
   * List of waiters for blocking client requests
   */
  private Vector _internalWaiters = new Vector();

  /**
   * Number of tuples in a space --- updated as required on TS operations Needed by JavaSpaces
   * Implementation
   */
  protected int _tupleCount = 0;
  protected int _expireCount = 0;

  /**
   * The checkpointer for this server
   */
  private Checkpointer _checkpointer = null;

  /**
   * The unique ID counter to assign new tuples in this space
   */
  protected int _uniqueID = 1;

  private long _timestamp;

  /**
   * Construct a Tuple Space of the given name and checkpointer
   *
   * @param tsName_       the name of the space
   * @param checkpointer_ the checkpointer handle associated with this tuple space
   */
  protected TSDB(String tsName_, Checkpointer checkpointer_) {
    _checkpointer = checkpointer_;
    _tsName = tsName_;
  }


  /**
   * Register a tuple based on an input tuple_ and TSResponse_ object which can be configuredabale
   * such that when a tuple which is matched against the template in tuple_, the TSResponse_ will be
   * invoked with the desired matched tuple.
   *
   * @param argTuple_  the template specifying the query to match against
   * @param clientResp_ the object on which to notify a match
   */
  public final void addExternalWaiter(SuperTuple argTuple_, TSResponse clientResp_)
      throws TupleSpaceException {
    Field f = new Field((Serializable) clientResp_);
    // This changes the caller's tuple. Slot 3 is where checkExternalWaiters and
    // removeExternalWaiter read the responder back.
    argTuple_.setField(3, f);

    try {
      // extract the query
      SuperTuple query = getQuery((SuperTuple) argTuple_.getField(1).getValue());
      Tuple t = new Tuple(argTuple_, query);
      waiters().addElement(t);
    } catch (TSDBException e) {
      // When the database cannot build a query, the registration is dropped with only a debug
      // message. The caller is not told.
      if (Debug.ON) {
        Debug.out("DB must not support queries..");
      }
    }
  }

  /**
   * Block on a template
   *
   * @param clientID_   the client request id
   * @param queryTuple_ the template
   */
  private void blockOnTuple(String clientID_, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException {

    SuperTuple tupleq = getQuery(queryTuple_);
    Tuple blocker;
    try {
      blocker = new Tuple(queryTuple_, tupleq, clientID_);
    } catch (TupleSpaceException e) {
      throw new TSDBException(e.getMessage());
    }
    internalWaiters().addElement(blocker);

    try {
      /*
       * wait to be notified that a matching tuple has been inserted
       */
      while (blocker.getField(0).getValue() == queryTuple_) {
        try {
          wait();
          if (Debug.ON) {
            Debug.out("blockOnTuple returned from wait");
          }
        } catch (InterruptedException e) {
          if (Debug.ON) {
            Debug.out("blockOnTuple interrupted");
          }
          internalWaiters().removeElement(blocker);
          break;
        }
      }

      // woke up
      if (Debug.ON) {
        Debug.out("blockOnTuple wakeup. " + clientID_);
      }

      // This runs after any wakeup, including an interrupt, so an aborted transaction leaves here
      // with LMAbortedException before the result is inspected.
      verifyTransaction(clientID_);

      /*
       * A null result means the request was purged by removeInternalWaiter().
       */
      if (blocker.getField(0).getValue() == null) {
        Debug.out("blockOnTuple(): purging");
        throw new LMAbortedOKException("Request was purged");
      }
    } catch (LMAbortedOKException lme) {
      Debug.out("blockOnTuple(): removeInternalWaiter");

      // removing internal waiter - failing transaction
      removeInternalWaiter(clientID_);
      throw lme;

    } catch (TupleSpaceException e) {
      Debug.out(0, "TSDB.blockOnTuple() exception : ", e);
      throw new TSDBException(e.getMessage());
    }
  }

  /**
   * Delete a tuple that matches the given query tuple. If no tuple exists on the first try the
   * request is handled like a blocking request
   *
   * @param clientID_   the client request id
   * @param queryTuple_ the template
   * @return matched Tuple
   */
  public final synchronized SuperTuple blockingDeleteTuple(String clientID_, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException {
    SuperTuple returnTuple = null;

    // Waking up does not hand over the tuple. checkInternalWaiters wakes every waiter whose
    // template matches, so another blocked client may take the tuple first. The find is therefore
    // retried and the request blocks again on a miss.
    while (returnTuple == null) {
      if (Debug.ON) {
        Debug.out(2, "TSDB.blockingDeleteTuple: " + clientID_);
      }

      returnTuple = findAndDeleteTuple(clientID_, queryTuple_);    // to keep count.. we delete the tuple here

      if (returnTuple == null) {
        blockOnTuple(clientID_, queryTuple_);
      }
    }
    return returnTuple;
  }


  /**
   * Scan a tuple that matches the given query tuple. If no tuple exists on the first try the
   * request is handled like a blocking request
   *
   * @param clientID_   the client request id
   * @param queryTuple_ the template
   * @return matched Tuple
   */
  public final synchronized SuperTuple blockingFindTuple(String clientID_, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException {
    SuperTuple returnTuple = null;

    // Same retry rule as blockingDeleteTuple: the tuple is looked up again after every wakeup, and
    // an interrupted wait only leads to one more lookup.
    while (returnTuple == null) {
      if (Debug.ON) {
        Debug.out(2, "TSDB.findTuple: " + clientID_);
      }
      returnTuple = findTuple(clientID_, queryTuple_);

      if (returnTuple == null) {
        blockOnTuple(clientID_, queryTuple_);
      }
    }
    return returnTuple;
  }

  /**
   * Notify the client waiters (registered events) of a match. Waiters whose connection back to
   * the client fails are removed from the waiters list. To be called on write operations that can
   * match previously registered tuples due to asynchronous requests from clients.
   *
   * @param intObj   index representing synchronous or asynchronous client
   * @param logTuple the log tuple holding the command and the arg tuple
   */
  protected void checkExternalWaiters(Integer intObj, Tuple logTuple) throws TupleSpaceException {

    String cmdString = null;
    SuperTuple argTuple = null, resTuple = null;

    cmdString = (String) logTuple.getField(1).getValue();
    argTuple = (SuperTuple) logTuple.getField(2).getValue();

    if (waiters().size() > 0) {
      if (Debug.ON) {
        Debug.out(String.valueOf(intObj) + ": external wakeup for" + logTuple);
      }

      int curElement = 0;

      // For each waiter, check if we can match the waiting template against the input tuple
      while (curElement < waiters().size()) {
        Tuple waiter = (Tuple) waiters().elementAt(curElement);
        Tuple origTuple = (Tuple) waiter.getField(0).getValue();
        SuperTuple tsq = (SuperTuple) waiter.getField(1).getValue();
        String waitCmd = (String) origTuple.getField(0).getValue();
        resTuple = null;
        boolean matches = false;

        // only waiters registered for this command
        if (waitCmd.equals(cmdString)) {
          // A TSQuery that is not a TSXQuery never matches here, so such registrations get no
          // events.
          if (tsq.numberOfFields() > 0 && (tsq.getField(0).getValue() instanceof TSQuery)) {
            TSQuery tsquery = (TSQuery) tsq.getField(0).getValue();
            if (tsquery instanceof TSXQuery) {
              matches = tsquery.satisfiedBy(new ResultTuple(new MMTupleID(), argTuple));
              if (matches) {
                // For an XML query, the event carries the tuple held in field 0 of the written
                // tuple, not the written tuple itself.
                resTuple = (SuperTuple) argTuple.getField(0).getValue();
              }
            }
          } else {
            matches = (tsq.matches(argTuple));
          }
        }

        /*
         * If there was a match, send the event response.
         */
        if (matches) {
          Integer seqNumber = (Integer) origTuple.getField(2).getValue();
          Object responder = origTuple.getField(3).getValue();
          SuperTuple response = (argTuple);
          if (resTuple != null) {
            response = resTuple;
          }

          // regular registration - send response now
          if (responder instanceof TSResponse) {
            if (Debug.ON) {
              Debug.out(2, "Commit: Send response");
            }
            if (!((TSResponse) responder).sendResponse("EventRegister", seqNumber, response)) {
              if (Debug.ON) {
                Debug.out("Aborting an event registration due to bad connection back to client: " +
                    waiter);
              }
              // After removal the next waiter sits at curElement, so the loop continues without
              // advancing the index.
              waiters().removeElement(waiter);
              continue;
            }
          } else {  // Bad input
            Debug.out(0, "Unable to communicate");
            // This stops the scan, so waiters after this one get no event for this write.
            throw new TupleSpaceException("Invalid External waiter", responder);
          }
        }
        curElement++;
      }
    }
  }


  /**
   * Wake up internal waiters whose template matches the arg tuple.
   *
   * @param intObj   index representing synchronous or asynchronous client
   * @param logTuple the log tuple holding the command and the arg tuple
   */
  protected boolean checkInternalWaiters(Integer intObj, Tuple logTuple) {

    String cmdString = null;
    SuperTuple argTuple = null;
    boolean wakeEmUp = false;

    try {
      cmdString = (String) logTuple.getField(1).getValue();
      argTuple = (SuperTuple) logTuple.getField(2).getValue();

      Vector v = internalWaiters();

      if (v.size() > 0) {
        if (Debug.ON) {
          Debug.out(
              String.valueOf(intObj) + ": wakeup " + v.size() + " waiters for " + logTuple);
        }

        // For every blocker, try to match the blocking template.
        for (int i = 0; i < v.size(); i++) {
          Tuple waiter = (Tuple) v.elementAt(i);
          if (Debug.ON) {
            Debug.out("Waiter: " + waiter);
          }
          SuperTuple tsq = (SuperTuple) waiter.getField(1).getValue();

          boolean matches = false;
          if (tsq.numberOfFields() > 0 && (tsq.getField(0).getValue() instanceof TSQuery)) {
            TSQuery tsquery = (TSQuery) tsq.getField(0).getValue();
            matches = (tsquery.satisfiedBy(new ResultTuple(new MMTupleID(), argTuple)));
          } else {
            matches = (tsq.matches(argTuple));
          }

          if (matches == false) {
            continue;
          }

          wakeEmUp = true;

          if (Debug.ON) {
            Debug.out(2, "Matched " + i);
          }

          // Removing at i shifts the next waiter into slot i, so i is stepped back to test it too.
          // All matching waiters are released, not only the first.
          v.removeElementAt(i);
          i--;
          // The matched tuple goes into the waiter's field 0, which ends the identity loop in
          // blockOnTuple.
          Field resField = waiter.getField(0);
          resField.setValue(argTuple);
        }
      }
      if (Debug.ON) {
        Debug.out("returning " + wakeEmUp);
      }
    } catch (TupleSpaceException tse) {
      Debug.out("TransactionManager.checkInternalWaiters(): ", tse);
      // Waiters matched before the failure stay removed and keep their result, yet false is
      // returned.
      return false;
    }
    return wakeEmUp;
  }


  /**
   * Checkpoints the tuple space if there is a chekcpointer associated with the space.
   */
  public synchronized void checkpoint()
      throws CheckpointException, LMAbortedException {
    // chepoint the database
    if (_checkpointer != null && _checkpointer.getCountCP() != 0) {
      _checkpointer.checkpoint(this);
    }
  }

  /**
   * Scans the tuple space for a tuple that matches the tuple given as a template. If there is such
   * a tuple, it removes that tuple and returns that tuple as a function value else null.
   *
   * @param clientID   the client request
   * @param queryTuple the query tuple template
   * @return Tuple the tuple found that can matched the given in tuple template
   */
  public abstract Tuple consumingScanTuple(String clientID, SuperTuple queryTuple)
      throws TSDBException, LMAbortedException;

  /**
   * Count the tuples that match and don't delete them
   *
   * @param clientID   the client id
   * @param queryTuple the query tuple
   */
  public abstract int countTuple(String clientID, SuperTuple queryTuple)
      throws TSDBException, LMAbortedException;

  /**
   * Create the default TSFactory. A TSFactory represents a class that when given a TSXPathExpr and
   * a tuple in the space, returns a TSData Structure that represents whether a tuple is a possible
   * matching tuple for the TSXPathExpr.
   */
  public static TSFactory defaultFactory() {
    return new TSFSmallTS();
  }

  /**
   * Delete all the tuples in a tuple space.
   *
   * @param clientID the client request id
   */
  public abstract int deleteAll(String clientID)
      throws TSDBException, LMAbortedException;


  /**
   * Delete the tuple that is identical to the input tuple (not just matches)
   *
   * @param clientID    the client identifier
   * @param queryTuple_ the query tuple
   */
  public abstract void deleteExactTuple(String clientID, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException;

  /**
   * Delete the tuple with the given input tuple ID.
   *
   * @param clientID   the client identifier
   * @param argTupleID the tuple id
   */
  public abstract void deleteTupleById(String clientID, TupleID argTupleID)
      throws TSDBException, LMAbortedException;

  /**
   * Delete the tuple(s) that matches the input tuple
   *
   * @param clientID    the client identifier
   * @param queryTuple_ the query tuple
   */
  public abstract int deleteTuples(String clientID, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException;

  /**
   * Write the database control information to the output stream.
   * <p>
   * Note: to be overriden in database subclasses.
   */
  protected void dumpCtlInfo(ObjectOutputStream out_)
      throws CheckpointException {
  }

  /**
   * Write the tuples to the checkpoint output stream.
   * <p>
   * Note: to be overriden in database subclasses.
   */
  protected abstract void dumpTuples(ObjectOutputStream out)
      throws CheckpointException;

  /**
   * Expire the tuples with expiration values less than the current time. Note - this should be
   * invoked for crash-recovery as well when a checkpoint is corrupted.
   */
  protected abstract void expire();

  /**
   * Find a tuple whose system id is the same as the given identifier.
   *
   * @param clientID  the client identifier
   * @param fechInfo_ the tuple id
   */
  public abstract SuperTuple fetchTupleById(String clientID, TupleID fechInfo_)
      throws TSDBException, LMAbortedException;

  /**
   * Find a tuple that matches the tuple given as a template. If there is such a tuple, then it is
   * removed from the tuple space before being returned.
   *
   * @param clientID_   the client identifier
   * @param queryTuple_ the query tuple
   */
  public abstract SuperTuple findAndDeleteTuple(String clientID_, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException;

  /**
   * Find a tuple that matches the tuple given as a template.
   *
   * @param clientID_   the client identifier
   * @param queryTuple_ the query tuple
   */
  public abstract SuperTuple findTuple(String clientID_, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException;

  /**
   * Returns the type of the database.
   * <p>
   * Note: to be overriden in database subclasses.
   */
  public abstract String getDBType();

  /**
   * Get the number of tuples currently in the space NOTE: needed by JavaSpaces API
   */
  public final synchronized int getNumberOfTuples() {
    return _tupleCount;
  }

  /**
   * Return a query tuple that can be used on a generic tuple space. This query tuple depends on the
   * query type (TSXPathExpr, native fields, etc.) associated with the template being exact or
   * non-existent.
   *
   * @param queryTuple_ the query tuple
   */
  public abstract SuperTuple getQuery(SuperTuple queryTuple_)
      throws TSDBException;

  /**
   * Get the name of the space provided at TSServer creation time.
   */
  public String getSpace() {
    return _tsName;
  }

  /**
   * Returns an unique identifier for a tuple.
   */
  private synchronized int getUniqueID() {
    // Post-increment: the first tuple gets id 1 and the next gets 2.
    return (_uniqueID++);
  }

  /**
   * Handle the xml field in a tuple
   *
   * @param clientID_ the client identifier
   * @param t_        the TS data tuple
   * @param type_     to process or delete the xml fields
   */
  public final synchronized void handleFieldTypes(String clientID_, SuperTuple t_, int type_)
      throws TSDBException, LMAbortedException {

    if (Debug.ON) {
      Debug.out(2, "Entering handleFieldTypes: " + t_);
    }

    // Parse through the field types and Process each field type
    int fieldVector = t_.getFieldType();
    // Bit 0 marks XML fields. A vector of 1 or 3 is processed, while a nonzero vector without bit
    // 0, such as 2, throws. insertTuplePlain only calls this when the vector is nonzero.
    if ((fieldVector & 1) == 1) {
      processXMLField(clientID_, t_, type_);
    } else {
      throw new TSDBException("ERROR: invalid bit vector!");
    }
  }

  /**
   * Creates space indices (for JavaSpaces API)
   *
   * @param clientID_ the client identifier
   * @param argTuple  the tuple
   */
  public Tuple indexCreate(String clientID_, SuperTuple argTuple)
      throws TSDBException, LMAbortedException {
    return null;
  }

  /**
   * Discards space indices (for JavaSpaces API)
   *
   * @param clientID_ the client identifier
   * @param argTuple  the tuple
   */
  public void indexDestroy(String clientID_, SuperTuple argTuple)
      throws TSDBException, LMAbortedException {
  }

  /**
   * Gets status for space indices (for JavaSpaces API)
   *
   * @param clientID_ the client identifier
   * @param argTuple  the tuple
   */
  public Tuple indexStatus(String clientID_, SuperTuple argTuple)
      throws TSDBException, LMAbortedException {
    return null;
  }

  /**
   * Inserts the tuple into the space Calls the underlying store that is been defined at lower
   * levels
   *
   * @param clientID_ the client id
   * @param t_        the tuple
   */
  protected abstract void insertIntoStoreAndIndex(String clientID_, SuperTuple t_)
      throws TSDBException, LMAbortedException;

  /**
   * Insert a tuple into a tuple space, assigning it a new tuple id and timestamp.
   *
   * @param clientID_ the client id
   * @param t_        the tuple
   */
  public final synchronized TupleID insertTuple(String clientID_, SuperTuple t_)
      throws TSDBException, CheckpointException, LMAbortedException {
    // Memory is checked before an id is taken, so a rejected write uses no id.
    if (TSServer.memoryAvailable() == false) {
      throw new TSDBException("MemoryLimit Exceeded. write command rejected");
    }

    t_.setTupleID(new TupleID(getUniqueID()));

    timestamp(t_);

    insertTuplePlain(clientID_, t_);

    return t_.getTupleID();
  }

  /**
   * Insert a tuple into a space
   *
   * @param clientID_ the client id
   * @param t_        the tuple
   */
  public final synchronized void insertTuplePlain(String clientID_, SuperTuple t_)
      throws TSDBException, LMAbortedException {

    // An expired tuple is dropped with no store, undo or log records, and the caller is not told.
    if (t_.getExpire() > 0) {
      if (t_.isExpired()) {
        return;
      } else {
        _expireCount++;
      }
    }

    // Check if there are special field types
    if (t_.getFieldType() != 0) {
      handleFieldTypes(clientID_, t_, _SPECIAL_INSERT);
    }

    // Storing comes first, so if it throws, no undo or log record names a tuple that was never
    // stored.
    insertIntoStoreAndIndex(clientID_, t_);

    // The undo of an insert is a delete of the same tuple, which is why _LOG_DELETE goes to the
    // undo log.
    TSServer.getTransMgr().writeUndoRecord(clientID_, this, _LOG_DELETE, t_);
    TSServer.getTransMgr().writeLogRecord(clientID_, this, _LOG_INSERT, t_);
  }

  /**
   * Gets the queue of blocking internal entities.
   */
  public final Vector internalWaiters() {
    return _internalWaiters;
  }

  /**
   * Check if a tuple satisfies the query tuple associated with the template
   *
   * @param candidate_ the tuple
   * @param query_     the query tuple
   */
  public static boolean isCandidate(Object candidate_, SuperTuple query_) {
    try {
      // Any failure, including a candidate that is not a SuperTuple, counts as no match. Expired
      // tuples never match.
      if (((SuperTuple) candidate_).isExpired()) {
        return (false);
      }
      return query_.matches((SuperTuple) candidate_);
    } catch (Exception e) {
      if (Debug.ON) {
        Debug.out("IsCandidate: " + e.getMessage());
      }
      return (false);
    }
  }

  /**
   * Log a tuple operation for this space.
   *
   * @param clientID_  the client id
   * @param op_        the operation to log
   * @param argTuple_  the arguments to the operation
   */
  protected final void log(String clientID_, String op_, SuperTuple argTuple_)
      throws CheckpointException {

    int transID;
    Tuple logTuple = null;

    transID = TSServer.getTransMgr().getTransID(clientID_);
    if (Debug.ON) {
      Debug.out(
          "LOG->" + clientID_ + " " + transID + " " + op_ + " " + argTuple_);
    }

    try {
      logTuple = new Tuple(op_, argTuple_);
    } catch (TupleSpaceException e) {
      // If this fails, logTuple stays null and is still passed to the checkpointer.
      e.printStackTrace();
    }

    if (_checkpointer != null) {
      _checkpointer.logTransactionOperation(transID, logTuple, this);
    }
  }

  /**
   * Make a particular instance of a TSDB with the specified paramters.
   *
   * @param tsName_       name of the tuple space this TS represents
   * @param checkpointer_ the checkpointer associated with this tuple space
   * @param configTuple_  the configuration tuple for this space
   */
  public static TSDB makeTSDB(String tsName_, Checkpointer checkpointer_, ConfigTuple configTuple_) {
    TSDB retValue = null;
    String dbType = "MMDB";

    if (configTuple_ != null) {
      // "TSDBTYPE" is matched case-sensitively against "SmallDB" and "MMDB".
      dbType = configTuple_.getOptionString("TSDBTYPE", dbType);
    }
    if (dbType.equals("SmallDB")) {
      retValue = new TSSmallDB(
          tsName_, checkpointer_, configTuple_);
    } else {
      if (!dbType.equals("MMDB")) {
        // Any other value falls back to MMDB and is reported rather than rejected.
        Debug.out(0, "DBType " + dbType + " does not exist defaulting to MMDB");
      }
      retValue = new TSMMDB(tsName_, checkpointer_, configTuple_);
    }
    return (retValue);
  }

  /**
   * Process the XML field in the tuple. Parsing the field and creating the tuple tree.
   *
   * @param clientID_ the client id
   * @param t_        the TS data tuple
   * @param type_     the special operation type
   */
  private void processXMLField(String clientID_, SuperTuple t_, int type_)
      throws TSDBException, LMAbortedException {

    Field fPtr = null;
    int j = t_.numberOfFields();
    XMLField xmlField = null;
    TupleTree tt = null;

    for (int i = 0; i < j; i++) {
      try {
        fPtr = t_.getField(i);        // Gets the ith field
      } catch (TupleSpaceException tse) {
        Debug.out(0, tse);
        throw new TSDBException(tse.getMessage() + "Invalid Field Reference!");
      }

      if (fPtr instanceof XMLField) {
        xmlField = (XMLField) fPtr;
      } else {
        continue;        // Skip the rest of for loop
      }
      // Process based on type
      if (type_ == _SPECIAL_INSERT) {

        /*
         * Only build a tuple tree when the xml field has no root tuple yet.
         */
        if (xmlField.getRootTuple() == null) {

          Object o = xmlField.getValue();
          byte[] xBytes;
          if (o instanceof String) {
            // String.getBytes() encodes with the platform default charset.
            xBytes = ((String) o).getBytes();
          } else {
            xBytes = (byte[]) o;
          }

          // Put it through the parser and get a tuple tree
          TupleID origTupleID = t_.getTupleID();
          try {
            tt = new TupleTree(
                xBytes, this, clientID_, t_.getTimeStamp(), t_.getExpire(),
                origTupleID);

          } catch (TupleSpaceServerException tsse) {
            Debug.out(0, tsse);
            throw new TSDBException(tsse.getMessage());
          }


          // Make this xml field point to the root of the TupleTree
          TupleID tid = tt.getRoot().getTupleID();
          xmlField.setRootTuple(tid);
        }
      }

      // Delete the corresponding trees;
      else if (type_ == _SPECIAL_DELETE) {
        try {
          TupleID tid = t_.getTupleID();        // Get the original TupleID
          // Tree tuples are found through the parent's id under the "origTupleID" index. One
          // consuming scan runs for each XML field.
          Tuple template = new Tuple(new IndexQuery("origTupleID", tid.getID()));
          consumingScanTuple(clientID_, template);

        } catch (Exception e) {
          Debug.out(0, e);
          throw new TSDBException("Exception while deleting XML Tuples! " + e.getMessage());
        }
      } else {
        // This is reached only when an XML field is present, so an invalid type_ passes silently
        // for tuples with none.
        throw new TSDBException("Invalid call to ProcessXML!");
      }
    }
  }

  /**
   * Read the database control information from the input stream.
   * <p>
   * Note: to be overriden in database subclasses.
   */
  protected void readCtlInfo(ObjectInputStream out_)
      throws CheckpointException {
  }

  /**
   * Redo the given operation op_ on the given tuple. Note: For crash recovery.
   *
   * @param op_ operation to redo
   * @param t_  the tuple on which op_ is to be performed
   */
  public final synchronized void redo(String op_, SuperTuple t_)
      throws LMAbortedException {
    if (Debug.ON) {
      Debug.out(2, "Redoing[" + op_ + "," + t_ + "]");
    }

    // A record without an id is skipped with a message.
    if (t_.getTupleID() == null) {
      Debug.out(0, "Redo Error: Tuple uniqueId is null");
    } else {
      try {
        // do the redo operation
        if (op_.equals(_LOG_INSERT)) {
          // Reset the uniqueID
          TupleID id = t_.getTupleID();
          // setUniqueID only raises the counter, so replaying records in any order never lowers
          // it. The counter holds the next id to hand out, so it goes past the replayed one.
          setUniqueID(id.getUniqueID() + 1);
          // do not impact transactions
          insertTuplePlain(null, t_);
        } else if (op_.equals(_LOG_DELETE)) {
          // do not impact transactions
          deleteTupleById(null, t_.getTupleID());
        } else {
          // Error is not a TSDBException and is not caught below, so an unknown log operation
          // aborts the replay.
          throw new Error("Unknown REDO operation: " + op_);
        }
      } catch (TSDBException e) {
        Debug.out(0, "ReDo Error: " + e.getMessage());
        Debug.out(1, e);
      }
    }
  }

  /**
   * Remove from a list of asynchronous waiter's the waiter based on the TSSignal ID and the client
   * object associated with the request
   */
  public final synchronized void removeExternalWaiter(SuperTuple argTuple_, TSResponse clientResp_)
      throws TupleSpaceException {
    Integer dereg = (Integer) argTuple_.getField(0).getValue();  // Get sequence number
    Vector waiters = waiters();

    synchronized (waiters) {
      for (int i = 0; i < waiters.size(); i++) {
        SuperTuple waitTuple = (SuperTuple) waiters.elementAt(i);
        SuperTuple argTuple = (SuperTuple)
            waitTuple.getField(0).getValue();    // Get the original request
        Integer seqNum = (Integer) argTuple.getField(2).getValue();
        TSResponse responder = (TSResponse) argTuple.getField(3).getValue();
        // A sequence number of 0 removes every registration of this responder. The responder is
        // compared by identity, so a different response object that equals this one does not
        // match.
        if ((dereg.intValue() == 0) || (dereg.equals(seqNum))) {
          if (clientResp_ == responder) {
            if (Debug.ON) {
              Debug.out("RemoveExternalWaiter: " + dereg + ";" + clientResp_
                  + ";" + waitTuple);
            }
            // Stepping i back keeps the element that moved into slot i from being skipped.
            waiters.removeElementAt(i);
            i--;
          }
        }
      }
    }
  }

  /**
   * Remove all blocking requests for a client based on the client id_ (Note: internal to server
   * level)
   *
   * @param clientID_ the client id
   */
  public final synchronized void removeInternalWaiter(String clientID_) {
    Vector iWaiters = internalWaiters();
    boolean found = false;

    try {
      for (int i = 0; i < iWaiters.size(); i++) {
        Tuple waiter = (Tuple) iWaiters.elementAt(i);
        // A null clientID_ throws here. The exception is caught below, so wakeup() is skipped for
        // that call.
        if (clientID_.equals(waiter.getField(2).getValue())) {
          found = true;

          if (Debug.ON) {
            Debug.out(
                "removeInternalWaiter(): remove element for: " + clientID_ + ": " + waiter);
          }
          // this tuple is zeroed out to allow dead transactions which were waiting for
          // this operation to also awake. To be processed in blockOnTuple()
          Field resField = waiter.getField(0);
          // Clearing field 0 before removal ends the identity loop in blockOnTuple, which then
          // reports the purge with LMAbortedOKException.
          resField.setValue(null);

          iWaiters.removeElementAt(i);
          i--;
        }
      }
      wakeup();
    } catch (Exception e) {
      Debug.out(0, e);
    }

    if ((!found) && (Debug.ON)) {
      Debug.out(
          "TSDB.removeInternalWaiter: Unable to remove element for: " + clientID_ + ": ");
    }
  }

  /**
   * Scan all tuples in the space. NOTE: this routine doesn't clear the tuples or increment its
   * reference counter.
   *
   * @param clientID the client sending the request
   */
  public abstract Tuple scanAllTuple(String clientID)
      throws TSDBException, LMAbortedException;

  /**
   * Scan for a tuple which can match the given query tuple. If there is such a tuple, that tuple is
   * returned as the function result. Else return null. NOTE: this routine doesn't clear the tuples
   * or increment its reference counter.
   *
   * @param clientID    the client sending the request
   * @param queryTuple_ the query tuple
   */
  public abstract Tuple scanTuple(String clientID, SuperTuple queryTuple_)
      throws TSDBException, LMAbortedException;

  /**
   * The counter only moves forward. A lower or equal value is ignored.
   */
  synchronized void setUniqueID(int newUniqueID) {
    if (newUniqueID > this._uniqueID) {
      this._uniqueID = newUniqueID;
    }
  }

  /**
   * Get a vector of waiters.
   */
  public final Vector waiters() {
    return _waiters;
  }

  /**
   * Returns the status of the given space (for JavaSpaces API)
   */
  public String status() {
    StringBuffer sb = new StringBuffer();

    Vector waiters = waiters();
    // Each list is locked while it is read. The space itself is not locked, so the two sections
    // may reflect different moments.
    synchronized (waiters) {
      if (waiters.size() > 0) {
        sb.append("\nEvent Registrations:\n");
      }

      for (int i = 0; i < waiters.size(); i++) {
        SuperTuple waitTuple = (SuperTuple) waiters.elementAt(i);
        sb.append(waitTuple.toString() + "\n");
      }
    }

    waiters = internalWaiters();
    synchronized (waiters) {
      if (waiters.size() > 0) {
        sb.append("\nBlocking requests:\n");
      }

      for (int i = 0; i < waiters.size(); i++) {
        SuperTuple waitTuple = (SuperTuple) waiters.elementAt(i);
        sb.append(waitTuple.toString() + "\n");
      }
    }
    return sb.toString();
  }

  /**
   * Timestamp the given tuple
   */
  private void timestamp(SuperTuple t_) {
    long timestamp = 0;
    timestamp = (new java.util.Date()).getTime();
    // Timestamps strictly increase within this space, even when the clock stalls or runs back. If
    // the clock reads 1000 twice, the second tuple gets 1001. If it then reads 900, the next one
    // gets 1002.
    if (timestamp <= _timestamp) {
      timestamp = _timestamp + 1;
    }
    t_.setTimeStamp(timestamp);           // milliseconds since Jan 1, 1970)
    _timestamp = timestamp;
  }

  /**
   * Undo the given operation op on the given tuple
   *
   * @param clientID_ the client identifer
   * @param op        the operation to undo
   * @param val_      tuple on which the undo is to be performed
   */
  public final synchronized void undo(String clientID_, String op, SuperTuple val_)
      throws LMAbortedException {
    if (Debug.ON) {
      Debug.out("Undoing[" + op + "," + val_ + "]");
    }

    // Only logged; the undo still runs with the null id.
    if (val_.getTupleID() == null) {
      Debug.out(0, "Undo Error: Tuple uniqueId = 0");
    }

    try {
      if (op.equals(_LOG_INSERT)) {
        insertTuplePlain(clientID_, val_);
      } else if (op.equals(_LOG_DELETE)) {
        deleteTupleById(clientID_, val_.getTupleID());
      } else {
        throw new Error("Unkown UNDO operation: " + op);
      }
    } catch (TSDBException e) {
      Debug.out(0, "Undo failure: " + e.getMessage());
      if (Debug.ON) {
        Debug.out(0, e);
      }
    }
  }

  /**
   * Update a tuple that matches the given query tuple with a new tuple.
   *
   * @param clientID_   the client sending the request
   * @param queryTuple  the query tuple
   * @param updateTuple tuple with new field values
   */
  public final synchronized TupleID updateTuple(
      String clientID_, SuperTuple queryTuple, SuperTuple updateTuple)
      throws TSDBException, CheckpointException, LMAbortedException {

    TupleID tid = queryTuple.getTupleID();

    SuperTuple retValue;
    boolean deleted = false;

    if (tid == null) {
      retValue = findAndDeleteTuple(clientID_, queryTuple);
      if (retValue == null) {
        throw new TSDBException("No match for update Template");
      } else {
        deleted = true;
      }
      tid = retValue.getTupleID();
      updateTuple.setTupleID(tid);
    } else {
      // With an id on the template, that tuple is deleted without matching the template's fields,
      // and the update keeps the id.
      deleteTupleById(clientID_, tid);
      updateTuple.setTupleID(tid);
    }
    // The updated tuple keeps the old id but gets a fresh timestamp.
    timestamp(updateTuple);

    // The old tuple is deleted before this insert, so the id is never stored twice.
    insertTuplePlain(clientID_, updateTuple);

    return updateTuple.getTupleID();
  }

  public abstract void verifyTransaction(String clientID)
      throws LMAbortedException;

  /**
   * Wake every thread waiting on this space's monitor (blocked requests and lock waiters).
   */
  public synchronized void wakeup() {
    notifyAll();
  }
} // class TSDB
