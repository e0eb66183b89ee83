package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedOKException;

import java.io.Serializable;
import java.util.Vector;

public class TSDispatch extends Thread implements Serializable {

   protected TS _galaxyTS = null;

   private Integer _seqNumber = null;

   private SuperTuple _requestTuple;

   private TSResponse _communicator;

   // communicator #, should be unique even if a user reconnects
   private int _commNum;

   // sequence number from the client
   private int _clientSeqNum;

   private String _userName;

   private boolean _aborted = false;

   public TSDispatch(SuperTuple requestTuple_, int commNum_, int myNum_,
         TS galaxyTS_, TSResponse communicator_, String userName_,
         ThreadGroup dispatchGroup_) {
      super(dispatchGroup_, "TSDispatch(" + String.valueOf(commNum_) + ":"
            + String.valueOf(myNum_) + ") ");
      _userName = userName_;
      _communicator = communicator_;
      _requestTuple = requestTuple_;
      _galaxyTS = galaxyTS_;
      _commNum = commNum_;
      _clientSeqNum = myNum_;
   }

   /**
    * The run() method that implements the thread.
    * 
    */
   public void run() {
      String status = "Exception";
      SuperTuple retValue = null;
      boolean aborted = false;
      Integer seqNumber = null;
      Tuple cmdTuple = null;
      String clientID = null;
      Integer flag = null;
      String cmdString = null;

      try {
         // retrieve Sequence Number
         // (used to direct out of order responses)
         seqNumber = (Integer) _requestTuple.getField(0).getValue();
         // retrieve command tuple
         cmdTuple = (Tuple) _requestTuple.getField(1).getValue();
         // retrieve clientID
         clientID = (String) _requestTuple.getField(2).getValue();

         // create a unique clientID based on the users requested
         // id plus & an internal connect number
         clientID = clientID + "." + _commNum;

         // retrieve flag
         flag = (Integer) _requestTuple.getField(3).getValue();

         cmdString = (String) cmdTuple.getField(1).getValue();
         // begin a transaction for a first or stand-alone command
         if (flag.intValue() == TupleSpace._FIRST_CMD
             || flag.intValue() == TupleSpace._STAND_ALONE_CMD) {

            if (Debug.ON) {
               Debug.out(2, "TSDispatch: Begin transaction");
            }
            TransactionManager transMgr =
                  TSServer.getTransMgr();
            transMgr.beginTrans(clientID);
         }

         // handle an AbortTrans directly
         if (cmdString.equals("AbortTrans")) {
            if (Debug.ON) {
               Debug.out(2, "TSDispatch: Abort transaction");
            }
            TransactionManager transMgr =
               TSServer.getTransMgr();
            int transID = transMgr.abortTrans(clientID);

            if (transID == -1) {
               // this command would fail if the thread is being terminated
               // by a NotifyEvent (everything would have already been aborted)
               Debug.out("Abort command from client failed. Probably already aborted");
            }
            // return transID to client
            Integer intObj = new Integer(transID);
            retValue = new Tuple();
            retValue.add(new Field(intObj.getClass(), intObj));
            status = "OK";
            // handle an CommitTrans directly
         }
         else if (cmdString.equals("CommitTrans")) {
            if (Debug.ON) {
               Debug.out(2, "TSDispatch: Commit transaction");
            }
            TransactionManager transMgr =
               TSServer.getTransMgr();
            int transID = transMgr.commitTrans(clientID);

            // return transID to client
            Integer intObj = new Integer(transID);
            retValue = new Tuple();
            retValue.add(new Field(intObj.getClass(), intObj));
            status = "OK";
         }
         else {
            retValue = _galaxyTS.command("ProcessCommand", cmdTuple, clientID,
               _communicator, _userName);
            status = "OK";
         }
      }
      catch (LMAbortedOKException e) { // this is the normal path
         if (Debug.ON) {
            Debug.out("TSDispatch: LMAbortedOK thread ending");
         }
         return;
      }
      catch (TupleSpaceException e) {
         if (Debug.ON) {
            Debug.out("Exception processing command. ", e);
         }
         status = "Exception";
         try {
            TupleSpaceException e1 = e;
            if (e1.getClass() != TupleSpaceException.class) {
               e1 = new TupleSpaceException(e1.getClass().getName() + ": "
                  + e1.getMessage());
            }
            retValue = new Tuple(e1);
         }
         catch (TupleSpaceException tse) {
            Debug.out("TSDispatch problem", tse);
         }
      }
      catch (java.lang.OutOfMemoryError e) {
         Debug.out(0, "Server: out of memory\nTrying to run garbage collector...");

         try {
            System.gc();
         }
         catch (java.lang.SecurityException e1) {
            Debug.out(0, "Cannot run collector due to security problem");
         }

         Debug.out(0, "Done running garbage collector");
         status = "Exception";
         try {
            TupleSpaceException e2 = new TupleSpaceException(e.getClass()
               .getName()
               + ": "
               + e.getMessage());
            retValue = new Tuple(e2);
         }
         catch (OutOfMemoryError ee) {
            ee.printStackTrace();
            Debug.out(0, "fatal error still not enough memory");
            System.exit(1);
         }
         catch (TupleSpaceException tse) {
            Debug.out("TSDispatch problem", tse);
         }
      }
      catch (Throwable err) {
         // show exception to sever debug
         Debug.out(0, "TSDispatch.run(): ", err);

         // generate exception command to be returned to client
         status = "Exception";
         try {
            TupleSpaceException e = new TupleSpaceException(err.getClass()
               .getName()
               + ": "
               + err.getMessage());
            retValue = new Tuple(e);
         }
         catch (TupleSpaceException tse) {
            Debug.out("TSDispatch problem", tse);
         }
      }

      if (_aborted) {
         Vector clientids = _communicator.getTSpaceClients();
         synchronized (clientids) {
            if ((clientids.contains(clientID) == true)) {
               Debug.out("Transation " + clientID
                  + " was aborted by TSIOHandler");
               TransactionManager transMgr =
                  TSServer.getTransMgr();
               transMgr.abortTrans(clientID);
               clientids.removeElement(clientID);
            }
         }
         return;
      }

      // clean up the transaction of a stand-alone command now
      if (flag != null && flag.intValue() == TupleSpace._STAND_ALONE_CMD) {
         if (Debug.ON) {
            Debug.out(2, "TSDispatch: Commit transaction " + clientID);
         }
         TransactionManager transMgr =
            TSServer.getTransMgr();
         transMgr.commitTrans(clientID); // this is how we commit a read
                                          // only transaction
         Vector clientids = _communicator.getTSpaceClients();
         synchronized (clientids) {
            clientids.removeElement(clientID);
         }
      }

      if (Debug.ON) {
         Debug.out(2, "TS Dispatch: send response for " + clientID);
      }

      if (!_communicator.sendResponse(status, seqNumber, retValue)
            && flag != null && flag.intValue() != TupleSpace._STAND_ALONE_CMD) {
         // if response failed,
         // so mark transaction for abort if not aborted already
         if ((!cmdString.equals("AbortTrans"))
               && (!cmdString.equals("CommitTrans"))) {
            // send failed, so abort transaction
            Debug.out(0, "TSDispatch: Response failed so abort transaction "
               + clientID);
            TransactionManager transMgr =
               TSServer.getTransMgr();
            transMgr.abortTrans(clientID);
            Vector clientids = _communicator.getTSpaceClients();
            synchronized (clientids) {
               clientids.removeElement(clientID);
            }
         }
      }
   }

   /**
    * sets abort flag, so dispatch thread does not try to respond once
    * interrupted with a NotifyEvent
    * 
    */
   public void setAborted() {
      _aborted = true;
   }

   public String status() {
      StringBuffer sb = new StringBuffer(200);

      sb.append(getName() + ": ");

      sb.append("User=" + _userName);

      try {
         // retrieve Sequence Number
         // (used to direct out of order responses)
         Integer seqNumber = (Integer) _requestTuple.getField(0).getValue();
         // retrieve command tuple
         Tuple cmdTuple = (Tuple) _requestTuple.getField(1).getValue();
         // retrieve clientID
         String clientID = (String) _requestTuple.getField(2).getValue();
         // create a unique clientID based on the users requested
         // id plus & an internal connect number
         //
         clientID = clientID + "." + _commNum;
         // retrieve flag
         Integer flag = (Integer) _requestTuple.getField(3).getValue();
         String cmdString = (String) cmdTuple.getField(1).getValue();
         String tsName = (String) cmdTuple.getField(0).getValue();
         SuperTuple ArgTuple = (SuperTuple) cmdTuple.getField(2).getValue();

         sb.append(" Req=" + seqNumber + ";" + tsName + ";" + cmdString + ";"
               + ArgTuple + ";" + clientID + ";" + flag);
      }
      catch (Exception e) {
         Debug.out(e);
         sb.append("Exception while formating status info");
      }
      sb.append("\n");

      return sb.toString();
   }

   public String toString() {
      StringBuffer sb = new StringBuffer(200);

      sb.append(getName() + ": ");

      return sb.toString();
   }

}
