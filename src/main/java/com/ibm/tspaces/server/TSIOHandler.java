package com.ibm.tspaces.server;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.TupleSpaceServerException;
import com.ibm.tspaces.ac.AuthChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.Socket;
import java.security.Principal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class TSIOHandler extends Thread implements Serializable, TSResponse {
  // Buffer size for the socket streams
  static final int BUFSIZE = 2048;
   
  protected transient Socket _connection = null;
  protected int _connectNumber;

  protected int _dispatchThreadNumber = 0;
  // TS Galaxy reference to Global Virtual TupleSpace
  protected transient TS _galaxyTS = null;
  private transient ObjectOutputStream _objectOut = null;
  private transient ObjectInputStream _objectIn = null;

  protected Vector _queue = null;
  protected TSOutputHandler _outputHandler = null;
  protected Thread _outputHandlerThread = null;

  // Authenticated User credential
  private transient Principal _userPrincipal = null;
  
  // true: debug on; false: debug off
  private static boolean _DEBUG = false;

  // Number of sends after which we should to a complete reset on the ObjectOutputStream
  private static int _RESET = 10;

  private int resetCounter = 0;

  // Client IDs active on this connection
  Vector _tspaceClients = null;

  // End thread
  boolean _stop = false;

  // Keep track of running dispatch threads
  ThreadGroup _dispatchGroup = null;

  // Is there a shut down on my thread?
  boolean _shutdown = false;

  // number of Transactions 
  int _transCount = 0;

  // status of this thread
  String _status = SETUP;

  static final String SETUP = "Setup";

  static final String AUTHENTICATE = "Authenticate";

  static final String ACTIVE = "Active";

  static final String STOPPING = "Stopping";

  private long _lastInteraction = 0;

  public TSIOHandler(Socket s_, int cn_, TS galaxyTS_,
      ThreadGroup handlerGroup_) {
    super(handlerGroup_, "TSIOHandler" + cn_);
    _connection = s_;
    _connectNumber = cn_;
    _galaxyTS = galaxyTS_;
    _tspaceClients = new Vector();
    _dispatchGroup = new ThreadGroup("TSIOHandlerGroup" + cn_);
    _queue = new Vector();
    Debug.out("TSIOHandler" + cn_ + " started on : " + s_);
  }

  private void abortTransactions() {

    try {
      Thread.sleep(500);
    } catch (InterruptedException ie) {
    }
    // Abort all the transactions caused by this client connection.
    boolean statusNeeded = false;
    synchronized (_tspaceClients) {

      Enumeration e = _tspaceClients.elements();
      while (e.hasMoreElements()) {
        String clientID = (String) e.nextElement();
        if (TSServer.getTransMgr().getTransID(clientID) != -1) {
          Debug.out("AbortTransactions: Abort " + clientID);
          TSServer.getTransMgr().abortTrans(clientID);
        }
      }
      _tspaceClients.removeAllElements();
    }

    // Stop all Dispatches
    int n = _dispatchGroup.activeCount();

    if (n > 0) {

      Thread[] list = new Thread[n];
      _dispatchGroup.enumerate(list);

      for (int i = 0; i < n; i++) {
        if (list[i] instanceof TSDispatch) {
          TSDispatch tsd = (TSDispatch) list[i];

          if (tsd.isAlive()) {
            Debug.out("abortTransactions: Interrupt " + tsd.getName());
            tsd.setAborted();
            tsd.interrupt();
          }
        }
      }
    }

    // Let Dispatch threads exit and release their resources
    try {
      Thread.sleep(500);
    } catch (InterruptedException ie) {
    }

    // Remove any external events that might be waiting
    try {

      // get handle to local spaces and all virtual TupleSpaces
      TS[] spaces = TS.getSpaces();
      for (int i = 0; i < spaces.length; i++) {

        TSDB tsdb = spaces[i].getTSDB();
        // "0" is the key for external entries
        Tuple zeroSeq = new Tuple(new Integer(0));
        tsdb.removeExternalWaiter(zeroSeq, this);
      }

    } catch (Exception ex) {
      Debug.out("abortTransactions: Exception while removing Event " + "Registrations", ex);
    }

    if (Debug.ON && statusNeeded) {
      // Wait for threads to end
      try {
        // let those threads exit
        Thread.sleep(500);
      } catch (InterruptedException ie) {
      }

      // Check for any TSDispatch threads remaining(should be none)
      String statusText = TSServer.getRef().status();

      Debug.out(statusText);
    }

  }

  private void close(Object stream) {
    try {
      if (stream == null) {
        return;
      }
      if (stream instanceof InputStream) {
        ((InputStream) stream).close();
      } else if (stream instanceof OutputStream) {
        ((OutputStream) stream).close();

      }
    } catch (Exception e) {
      if (Debug.ON)
        Debug.out("Exception in TSIOHandler.close(): " + e.getMessage());
    }
  }

  /**
   * finalize
   * 
   */
  protected void finalize() {
    if (Debug.ON)
      Debug.out("TSIOHandler" + _connectNumber + " finalize()");
  }

  long getLastInteraction() {
    return (_lastInteraction);
  }
  
  /**
   * Returns Vector of active spaces on this connection 
   */
  public Vector getTSpaceClients(){
    return(_tspaceClients);
  }
  
  /**
   * Returns User Credential
   */
  public Principal getUserPrincipal(){
    return(_userPrincipal);
  }
  
  /**
   * Main processing loop for the TupleSpace I/O Handler
   * 
   */
  public void run() {
    // authenticated user name
    String userName = null;

    boolean validated = true;

    // mark last interaction
    _lastInteraction = System.currentTimeMillis();
    try {
      _connection.setTcpNoDelay(true);

      // open output stream of socket
      _objectOut = new ObjectOutputStream(new BufferedOutputStream(_connection
          .getOutputStream(), BUFSIZE));
      _objectOut.flush();

    } catch (IOException ioe) {
      Debug.out(0, "TSIOHandler: Error opening output stream: "
          + ioe.getMessage() + "; " + _connection);
      close(_objectOut);
      try {
        _connection.close();
      } catch (IOException ioex) {
        Debug.out(0, "Unable to close connection to client: ", ioex);
      }
      _stop = true;
      return;
    }

    try {

      // open input stream of server attached to socket
      _objectIn = new ObjectInputStream(new BufferedInputStream(_connection
          .getInputStream(), BUFSIZE));

    } catch (StreamCorruptedException sce) {
      Debug.out(0, "TSIOHandler: Protocol error: " + sce.getMessage() + "; "
          + _connection);
      if (Debug.ON) {
        Debug.out(sce);
      }
      close(_objectOut);
      close(_objectIn);
      try {
        _connection.close();
      } catch (IOException ioex) {
        Debug.out(0, "Unable to close connection to client", ioex);
      }
      _stop = true;
      return;
    } catch (IOException ioe) {
      Debug.out(0, "TSIOHandler: Unable to establish client "
          + "connection: " + ioe.getMessage() + "; " + _connection);
      if (Debug.ON)
        Debug.out(ioe);
      close(_objectOut);
      close(_objectIn);
      try {
        _connection.close();
      } catch (IOException ioex) {
        Debug.out("Unable to close connection to client", ioex);
      }
      _stop = true;
      return;
    }
    _status = AUTHENTICATE;

    try {

      // Authenticate clients if necessary
      AuthChecker auth = TSServer.getAuthChecker();

      try {
        // validate
        validated = auth.authenticate(_objectIn);
        userName = auth.getUser();
        if (validated) {
          _userPrincipal = TSServer.getRef().getAclDBase().getPrincipal(userName);
        }
      } catch (TupleSpaceServerException tsse) {
        Debug.out(0, tsse.getMessage());
        validated = false;
      }
      if (!validated) {
        if (Debug.ON) {
          Debug.out("Invalid password from user " + userName);
        }
        TupleSpaceServerException e = new TupleSpaceServerException(
            "BadPassword", userName, "*********");
        sendResponse("Exception", new Integer(-1), new Tuple(e));
        validated = false;
      }

    } catch (TupleSpaceException e) {
      Debug.out(0, "TupleSpaceException for client socket during "
          + "Authentication", e);
      validated = false;
    }

    if (!validated) {
      Debug.out("Authentication failed: closing connection to client");
      // If user credentials were sent, need to read it to flush it from socket;
      // its bytes are skipped, as nothing of an unauthenticated peer is deserialized
      byte[] flushBuf = new byte[BUFSIZE];
      try {
        while (_connection.getInputStream().read(flushBuf) != -1) {
        }
      } catch (Exception e) {
        Debug.out("TSIOHandler: exception ignored while flushing: "
            + e.getMessage());
      }
      close(_objectIn);
      close(_objectOut);
      try {
        _connection.close();
      } catch (IOException ioex) {
        Debug.out("Unable to close connection to client", ioex);
      }
      _stop = true;
    }

    _lastInteraction = System.currentTimeMillis();

    // finished initialization; ready to serve
    boolean awaitingEOF = false;
    boolean closeNeeded = false;
    boolean abortNeeded = false;
    _status = ACTIVE;

    while (!_stop && (_objectIn != null) && (_objectOut != null)) {
      try {
        Tuple transportTuple = null;

        // read a request Tuple from the stream
        transportTuple = (Tuple) _objectIn.readObject();

        // Received command
        _transCount++;

        // remember last interaction
        _lastInteraction = System.currentTimeMillis();

        // get sequence number of command
        Integer seqNumber = (Integer) transportTuple.getField(0).getValue();

        // Command tuple
        Tuple cmdTuple = (Tuple) transportTuple.getField(1).getValue();

        // get client TransactionID
        String clientID = (String) transportTuple.getField(2).getValue();

        // Ensure the clientID is unique
        clientID = clientID + "." + _connectNumber;

        // InterOp: Single op, first op or last op in a transaction
        Integer flag = (Integer) transportTuple.getField(3).getValue();

        if (Debug.ON) {
          Debug.out("Seq=" + seqNumber + " Tid=" + clientID + " Flg=" + flag
              + " cmd=" + cmdTuple);
        }

        String cmdString = (String) cmdTuple.getField(1).getValue();

        // Add clientID to list of active spaces to this client
        // and verify that we're not in SHUTDOWN Mode
        if (flag.intValue() == TupleSpace._FIRST_CMD
            || flag.intValue() == TupleSpace._STAND_ALONE_CMD) {

          // is in shutdown?
          if (_shutdown) {
            Debug.out("Rejected. Shutdown in progress");
            try {
              Thread.sleep(1000);
              Integer sequenceNumber = new Integer(-1);

              TupleSpaceServerException tsse = new TupleSpaceServerException(
                  "Shutdown");

              sendResponse("Exception", sequenceNumber, new Tuple(tsse));
            } catch (Exception tse) {
              Debug.out(tse);
            }
            // wait for Close command from client and ignore
            continue;
          }
          // add to list of active spaces
          synchronized (_tspaceClients) {
            _tspaceClients.addElement(clientID);
          }
        }

        // Signal that the socket is to be closed
        if (cmdString.equals("Close")) {
          TupleSpaceServerException tsse = new TupleSpaceServerException(
              "Normal Close");
          sendResponse("Exception", seqNumber, new Tuple(tsse));
          continue;
        } else if (cmdString.equals("AbortTrans")) {
          synchronized (_tspaceClients) {
            _tspaceClients.removeElement(clientID);
          }
        } else if (cmdString.equals("CommitTrans")) {
          synchronized (_tspaceClients) {
            _tspaceClients.removeElement(clientID);
          }
        }

        // allow any dispatch threads to run first.
        Thread.yield();

        // start each client request in its own dispatcher
        TSDispatch dispatcher = new TSDispatch(transportTuple,
            _connectNumber, _dispatchThreadNumber++, _galaxyTS, this,
            userName, _dispatchGroup);
        dispatcher.start();

      }catch (InterruptedIOException intioex) {

        Debug.out(0, "TSIOHandler: " + intioex.getMessage());
        closeNeeded = true;
        abortNeeded = true;

      } catch (EOFException e) {
        Debug.out("Connection " + _connectNumber
            + " closed normally from the client side.");
        closeNeeded = true;
        abortNeeded = true;
        awaitingEOF = true;
      } catch (ObjectStreamException e) {
        Debug.out(0, "Connection " + _connectNumber + " ObjectStreamException "
            + e.getMessage());
        if (Debug.ON)
          Debug.out(e);
        // When a client forceable disconnects, it causes an
        // ObjectStreamException on the Tuple input stream.
        // Once we are already waiting for EOF, no response is sent.
        if (awaitingEOF) {
          continue;
        }
        try {
          Integer sequenceNumber = new Integer(-1);

          TupleSpaceServerException tsse = new TupleSpaceServerException(
              "ObjectStream", e.getMessage());

          sendResponse("Exception", sequenceNumber, new Tuple(tsse));
        } catch (TupleSpaceException tse) {
          Debug.out(tse);
        }
        awaitingEOF = true;
        abortNeeded = true;
      } catch (IOException ioe) {
        Debug.out("Connection " + _connectNumber + " IO error in "
            + "IOClientHandler " + ioe.getMessage());
        abortNeeded = true;
        closeNeeded = true;

      } catch (ClassNotFoundException e) {
        try {
          Debug.out(0, "Connection " + _connectNumber
              + " ClassNotFoundException " + e.getMessage());
          Integer sequenceNumber = new Integer(-1);

          TupleSpaceServerException tsse = new TupleSpaceServerException(
              "NoClass", e.getMessage());
          sendResponse("Exception", sequenceNumber, new Tuple(tsse));
        } catch (TupleSpaceException tse) {
          Debug.out(0, tse);
        }
        awaitingEOF = true;
        abortNeeded = true;

      } catch (TupleSpaceException tse) {
        Debug.out(tse);
        Integer sequenceNumber = new Integer(-1);
        try {
          TupleSpaceServerException tsse = new TupleSpaceServerException(
              "Unable to get client name", tse.getMessage());
          sendResponse("Exception", sequenceNumber, new Tuple(tsse));
        } catch (TupleSpaceException tspe) {
          Debug.out(0, tspe);
        }
        awaitingEOF = true;
        abortNeeded = true;
      }

      // No more processing. Get outta Dodge
      if (abortNeeded) {
        abortTransactions();
      }

      if (awaitingEOF) {
        while (true) {
          int n = -1;
          try {
            n = _objectIn.read();
            if (n == -1) {
              closeNeeded = true;
              break;
            }
          } catch (IOException e) {
            closeNeeded = true;
            break;
          }
        }
      }
      if (closeNeeded) {
        _status = STOPPING;
        close(_objectIn);
        _objectIn = null;

        if (_objectOut != null) {
          synchronized (_objectOut) {
            close(_objectOut);
            _objectOut = null;
          }
        }

        _stop = true;
        if (_outputHandler != null) {
          // interrupt wait for notifyAll
          _outputHandler.stop();
          _outputHandlerThread.interrupt();
        }

        try {
          _connection.close();
        } catch (IOException ioex) {
          Debug.out("Error when closing socket", ioex);
        }
      }
    }// while(!stop)

  }

  /**
   * Send response back to client
   * 
   * @param status_
   *          response status
   * @param seqNumber_
   *          Sequence Number
   * @param retValue_
   *          ActualTuple containing return value
   * @return true if the response was written or queued, false otherwise
   */
  public boolean sendResponse(String status_, Integer seqNumber_,
      SuperTuple retValue_) {

    Tuple response = new Tuple(); // Create tuple to hold the response

    if (Debug.ON)
      Debug
          .out("sendResponse: Seq=" + seqNumber_ + " status=" + status_
              + " Value=" + retValue_);

    // another thread may null _objectOut: check and lock the same stream
    ObjectOutputStream out = _objectOut;
    if (out == null) {
      Debug.out("sendResponse: Null socket output stream. " + retValue_);
      return false;
    }

    if (_stop) {
      Debug.out(0, "sendResponse: Connection was previously stopped. "
          + retValue_);
      return false;
    }

    if (status_ == null || seqNumber_ == null) {
      Debug.out(0, "sendResponse: Internal error: null args");
      return false;
    }

    // construct the Response Tuple; add in sequence number.
    try {
      response.add(new Field(status_));
      response.add(new Field(seqNumber_));

      final Field value;

      if (retValue_ == null) {
        value = new Field(SuperTuple.class, null);
      } else {
        value = new Field(retValue_);
      }
      response.add(value);
    } catch (Exception e) {
      Debug.out(e);
      return false;
    }

    // We cannot allow multiple threads to write to the same object stream
    if (!status_.equals("EventRegister")) {
      synchronized (out) {

        try {

          _objectOut.writeObject(response);
          _objectOut.flush();

          // critical: objectOut must do an reset after a some number of sends
          resetCounter++;
          if (resetCounter % _RESET == 0) {
            _objectOut.reset();
            response = null;
          }

        } catch (NullPointerException e) {
          if (_objectOut == null) {
            Debug.out(0, "Object set to null, May be OK Connection: "
                + _connectNumber);
          } else {
            Debug.out(0, e);
          }
          return false;
        } catch (IOException ioe) {
          _objectOut = null;
          Debug.out("IOException on output. " + ioe);
          _stop = true;
          return false;
        } catch (Exception e) {
          Debug.out(0, "Got exception \"" + e.getClass().getName() + "\" "
              + " Connection: " + _connectNumber, e);
          return false;
        } catch (Error err) {
          Debug.out(0, "Got error \"" + err.getClass().getName() + "\""
              + err.getMessage() + " Connection: " + _connectNumber);
          Debug.out(err);
          return false;
        }
        return true;
      }// synchronized
    } else {
      synchronized (_queue) {
        if (_outputHandler == null) {
          _outputHandler = new TSOutputHandler(this, _objectOut,
              _connectNumber, _queue);
          _outputHandlerThread = new Thread(_outputHandler, getName()
              + "-Event");
          _outputHandlerThread.start();

        }
        _queue.addElement(response);
        _queue.notifyAll();
      }
      return true;
    }

  }

  /**
   * Shutdown connection
   * 
   * 
   */
  public void shutdown() {
    // If we have never been shutdown then shutdown queue
    // and change status to stopping
    if (_shutdown == false) {
      _shutdown = true;
      _status = STOPPING;

    } else {
      Debug.out(0, "Shutdown Connection " + _connectNumber);

      if (_outputHandler != null) {
        // interrupt wait for notifyAll
        _outputHandler.stop();
        _outputHandlerThread.interrupt();
      }

      // Do the actual closing in its own thread
      Thread inner = new Thread(new Runnable() {
        public void run() {
          abortTransactions();
          _stop = true;
          interrupt();
          // Just break out of IOInputHandler loop for this connection
          close(_objectIn);
          _objectIn = null;
          if (_objectOut != null) {
            close(_objectOut);
            _objectOut = null;
          }
          try {
            _connection.close();
          } catch (Exception e) {
            if (Debug.ON)
              Debug.out(e);
          }
          interrupt();
          Debug.out(0, "TSIOHandler terminated. " + TSIOHandler.this);
        }

      }, "IO" + _connectNumber + "ShutdownThread");
      inner.start();
    }
  }

  /**
   * Returns status text
   */
  public String status() {
    StringBuffer sb = new StringBuffer(200);
    sb.append("TSIOHandler" + _connectNumber + ": ");
    sb.append("Status=" + _status + " ");

    int n = _dispatchGroup.activeCount();
    sb.append("Transactions=" + _transCount);
    sb.append(" Active tasks=" + n);
    sb.append("  Last @ "
        + DateFormat.getTimeInstance(DateFormat.SHORT).format(
            new Date(_lastInteraction)));
    sb.append("\n");

    // Dump the output Queue State
    if (_outputHandler != null) {
      sb.append(_outputHandler.status());
    }

    Thread[] list = new Thread[n];
    _dispatchGroup.enumerate(list);

    for (int i = 0; i < n; i++) {

      if (list[i] instanceof TSDispatch) {

        TSDispatch tsd = (TSDispatch) list[i];
      sb.append(tsd.status() + "\n");

      }
    }
    return sb.toString();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(200);
    sb.append("TSIOHandler" + _connectNumber + ": ");
    return (sb.toString());
  }

}// TSIOHandler
