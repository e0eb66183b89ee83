/*
 * Lets a client in the same JVM as the tuple space server run commands by starting server dispatch
 * threads directly. getRef builds one shared instance, whose setup finds the server, authenticates
 * the user, creates the reply queue and starts a callback thread; setup must finish before
 * commands are sent, since the queue and thread are made there. command clones the tuple, then
 * talkToAServer registers a Waiter with the callback thread under a fresh sequence number, wraps
 * the command and starts a TSDispatch thread. The dispatch thread answers through sendResponse,
 * which queues replies that getResponse removes in order, while command blocks on the Waiter.
 */
package com.ibm.tspaces;

import com.ibm.tspaces.ac.AuthChecker;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDispatch;
import com.ibm.tspaces.server.TSServer;

import java.io.Serializable;
import java.security.Principal;
import java.util.Vector;

/**
 * TSCmd implementation that dispatches commands to the TSServer running in the same JVM.
 *
**/

public class TSCmdLocalImpl
    implements Serializable, TSCmd, TSResponse
{
    /**
     * Single shared instance handed out by getRef; set only after setup succeeds and left null
     * when setup throws.
     */
    static volatile TSCmdLocalImpl _self = null;
    /**
     * Server reference shared by all instances; fetched once in setup and reused by talkToAServer
     * to read the current galaxy space.
     */
    static TSServer _tsserver = null;
    /**
     * When true, talkToAServer rejects commands that begin a transaction (first or stand-alone)
     * with a Shutdown exception, while later commands of an open transaction still go through.
     */
    protected static boolean _shutdown = false;
    /**
     * Static callback thread; each setup call replaces it with a new daemon thread bound to that
     * instance. Null means no setup has reached that step, which eventRegister and eventDeRegister
     * check.
     */
    protected static CallbackThread _callback = null;
    /**
     * Client IDs added when a first or stand-alone command is accepted and removed on AbortTrans
     * or CommitTrans; removeElement drops only one occurrence, so an ID added twice stays listed
     * once.
     */
    Vector _tspaceClients = new Vector();
    ThreadGroup _dispatchGroup = new ThreadGroup("TSCmdLocalGroup");
    /**
     * Numbers each TSDispatch thread; incremented inside synchronized talkToAServer, so two calls
     * never share a number.
     */
    protected int _dispatchThreadNumber = 0;
    protected TS _galaxyTS = null;

    protected String _userName = null;
    protected String _password = null;
    /**
     * Reply queue filled by sendResponse and drained by getResponse; both lock on it, so it must
     * exist before either runs.
     */
    protected Vector _queue = null;
    private transient Principal _userPrincipal = null;
    /**
     * Result of authentication in setup; stays false if the auth check throws, and every later
     * command is then answered with BadPassword.
     */
    private boolean _validated = false;



    /**
     * Returns null when setup throws a TupleSpaceException, and the next call tries again because
     * _self stays null.
     */
    public static TSCmdLocalImpl getRef(String userName, String password) {
        if( _self == null){
            // Locks on the class object. _self is checked again inside the
            // lock so that only one instance is created and set up, even when several threads pass
            // the outer check together.
            synchronized( TSCmdLocalImpl.class )
            {
                try{
                    if( _self == null){
                        // _self is set only once setup is done, so the outer check never hands
                        // out an instance still being set up.
                        TSCmdLocalImpl self = new TSCmdLocalImpl();
                        self.setup(userName, password);
                        _self = self;
                    }
                }
                catch(TupleSpaceException e){ //usual reason is that server was not found
                    Debug.out(0, e);
                    _self = null;
                }
            }
        }
        return _self;
    }

    private TSCmdLocalImpl(){ }

    /**
     * Credentials passed as null keep the earlier values, so a repeat call can change just one of
     * them.
     */
    public void setup(String userName, String password)
        throws TupleSpaceException
    {
        Debug.out("TSCmdLocalImpl.setup(): "+_userName+";"+"*********");
        // The server is looked up only while the static reference is null; otherwise _galaxyTS is
        // not set here and talkToAServer reads it fresh.
        if (_tsserver == null){
           _tsserver = TSServer.getRef();
           if( _tsserver == null)
              throw new TupleSpaceException("TSServer not found");
           _galaxyTS = _tsserver.galaxy();
        }


        //set any credentials passed in
        if(userName != null )
            _userName = userName;
        if(password != null )
            _password = password;
        // Any exception from the auth check or principal lookup is only logged; if authenticate
        // returned true but the lookup throws, the user stays validated with a null principal.
        try{
           AuthChecker authChecker = TSServer.getAuthChecker();
           _validated =  authChecker.authenticate(_userName, _password);
           String user = authChecker.getUser();
           if( _validated )
             _userPrincipal = TSServer.getRef().getAclDBase().getPrincipal(user);
        }catch(Exception e){
           Debug.out(0, e.getMessage());
        }
        // Built before the callback thread starts and before the BadPassword reply below, which
        // sendResponse pushes onto this queue.
        _queue = new Vector();
        _callback = new CallbackThread(this);
        _callback.setDaemon(true);
        _callback.start();

        // A failed login is reported as an Exception reply with sequence number -1 rather than
        // thrown, so setup still completes and getRef returns the instance.
        if( !_validated ){
            if ( Debug.ON )
              Debug.out("Invalid password from user "+userName);
            TupleSpaceServerException e = new TupleSpaceServerException("BadPassword", userName, "*********");
            sendResponse( "Exception", new Integer(-1), new Tuple(e));
        }

    }

    /**
     * Close the TSCmdLocalImpl.
    **/
    public synchronized void close() {
       Debug.out("TSCmdLocalImpl.close(): ");

    }

    /**
     * Do a command on a given space. Wait until the command completes before returning
     * it to the user.
     *
     */
    public SuperTuple command(String command,  SuperTuple tuple, String spaceName, Transaction trans)
       throws TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
    {
        // Passes a timeout of 0 to the five-argument form; how that value is treated is up to
        // Waiter.waitFor.
        return command(command, tuple, spaceName, trans, 0);
    }

    /**
     * Do a command on a given space. Wait until the command completes or the timeout
     * expires before returning it to the user.
     *
     */
    public SuperTuple command(String command,  SuperTuple tuple, String spaceName, Transaction trans, long timeout)
        throws TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
    {
        if( Debug.ON ) Debug.out("TSCmdLocalImpl: "+command+";"+tuple+";"+spaceName+";"+trans);
        Waiter waiter = new Waiter();
        SuperTuple t = null;
        // A null tuple is passed on as null; otherwise the dispatch thread receives a clone, not
        // the caller's object.
        if( tuple != null ){
            try{
              t = (SuperTuple) tuple.clone();
            }catch(CloneNotSupportedException e){
              Debug.out(e);
              throw new TupleSpaceClientException("CloneNotSupported");
            }
        }
        // Client ID and transaction status come from the socket implementation's helpers, so both
        // transports tag commands the same way.
        String  clientid = TSCmdSocketImpl.getClientID(trans);
        int transStatus =  TSCmdSocketImpl.getTransStatus(trans);

        // Returns once the dispatch thread is started; the wait for the reply happens on the
        // Waiter below.
        talkToAServer(_userName, _password, spaceName, command, t, waiter, clientid, transStatus);

      waiter.waitFor(timeout);
      SuperTuple rtuple = waiter.tuple();
      if( Debug.ON ) Debug.out("Returned Tuple = "+rtuple);
      Throwable e = null;
      // For an Exception reply, field 0 holds the Throwable; communication and server exceptions
      // are rethrown as they are, and any other type is wrapped in a TupleSpaceServerException
      // with its message.
      if( waiter.isException() ){
         Field f = null;
         try{
            f = rtuple.getField(0);
            e = (Throwable) f.getValue();
         }catch(TupleSpaceException x){
            throw new TupleSpaceClientException(x.getMessage());
         }catch(ClassCastException x){
            Debug.out(x);
            Debug.out(0, "Invalid exception: "+rtuple+"\n"+e);
         }
         if( e instanceof TupleSpaceCommunicationException)
             throw (TupleSpaceCommunicationException) e;
         else
         if( e instanceof TupleSpaceServerException)
             throw (TupleSpaceServerException) e;
         else
             throw new TupleSpaceServerException(e.getMessage());
      }else{ //probably a timeout or interrupt
         // On timeout the same waiter is reused for PurgeWait so the server removes the pending
         // request, and a stand-alone command is also sent AbortTrans; both use _NORMAL_CMD, so
         // they skip the shutdown check and are not added to _tspaceClients.
         if( waiter.isTimeOut() ){
            //send a purgeWait command
            Debug.out("Interrupt: send PURGEWAIT");
            talkToAServer( _userName, _password, spaceName, "PurgeWait", new Tuple(), waiter, clientid, TupleSpace._NORMAL_CMD);//tell server to remove waiter
            //also abort trans if stand alone
            if( transStatus == TupleSpace._STAND_ALONE_CMD ){
                Debug.out("Interrupt: send ABORTTRANS");
                talkToAServer( _userName, _password, spaceName, "AbortTrans", new Tuple(), waiter, clientid, TupleSpace._NORMAL_CMD);
            }
            throw new TupleSpaceCommunicationException("Command Timeout or Interrupt");
         }
      }

      // Reached when the waiter neither got an exception nor timed out; the tuple is returned as
      // the waiter holds it.
      return rtuple;
    }

   /**
    * Event waiters are keyed by the caller's waiterId, not a sequence number, and carry no tuple
    * or client ID.
    */
   public void eventRegister(int waiterId,
                              Callback eventHandler,
                              String command,
                              String space_name,
                              boolean persistent)
   {
       if( _callback == null){//Not Connected to local server
            Debug.out(0, "TSCmd.eventRegister(): Not able to establish communication with Local server ");
            return;
       }
       //no tuple and no transaction id for an event waiter
       _callback.addWaiter( new Integer(waiterId), eventHandler, command, null, space_name, persistent, null);

   }

   public void eventDeRegister( int id)
   {
       if( _callback == null){
            Debug.out(0, "TSCmd.eventDeRegister(): Not able to establish communication with server ");
            return;
       }
       // Removes by the same Integer key that eventRegister used.
       _callback.removeWaiter(new Integer(id));
   }
   public static synchronized void killConnection(String reason, Exception e)
   {

   }

   public static synchronized void cleanup(){
       Debug.out("TSCmdLocalImpl.cleanup(): ");
   }

   /**
    * Synchronized on the instance, so wrapping, client-list updates and thread numbering happen
    * one call at a time; the command itself runs in the new dispatch thread.
    */
   private synchronized void talkToAServer( String userName,
                                            String password,
                                            String spaceName,
                                            String command,
                                            SuperTuple t,
                                            Callback callback,
                                            String  clientID,
                                            int status)
      throws TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException
   {
       if( Debug.ON ) Debug.out("Invoking "+command+"........");
       Object cookie = null;
       Tuple cmdTuple;
       // The sequence number keys the waiter, and replies from sendResponse carry the same number.
       Integer seqNumber = new Integer(TupleSpace.nextSequenceNumber() );
       try{
            try{
                 cmdTuple = makeCommandTuple( spaceName, command, t);
                 if( Debug.ON )
                    Debug.out("Seq="+seqNumber+" Tid="+clientID+" Flg="+status+" cmd="+cmdTuple);
                 // For sequence 5 the dispatch thread gets (5, (spaceName, command, t), clientID,
                 // status).
                 cmdTuple = new Tuple( seqNumber, cmdTuple, clientID, new Integer(status));
            }catch(TupleSpaceException e){
                 throw new TupleSpaceClientException(e.getMessage());
            }
            // The waiter is registered before any reply path below, so even rejection replies sent
            // through sendResponse carry a registered sequence number.
            _callback.addWaiter( seqNumber, callback, command, t, spaceName, false, clientID);
            try{
                 if( !_validated ){
                     if ( Debug.ON )
                       Debug.out("Rejected. User "+userName+" not authenticated");
                     TupleSpaceServerException x = new TupleSpaceServerException("BadPassword", userName, "*********");
                     sendResponse( "Exception", seqNumber, new Tuple(x));
                     return;
                 }
                 // Only the start of a transaction or a stand-alone command is checked against
                 // shutdown and recorded, so commands inside an already open transaction still run
                 // during shutdown.
                 if( status == TupleSpace._FIRST_CMD || status == TupleSpace._STAND_ALONE_CMD ){
                     if( _shutdown ) { //shutdown in progress
                         Debug.out("Rejected. Shutdown in progress");
                         try{
                             // The rejection is queued after a one-second pause; in either case
                             // the command is not dispatched.
                             Thread.sleep(1000);
                             TupleSpaceServerException ts = new TupleSpaceServerException("Shutdown");
                             sendResponse( "Exception", seqNumber, new Tuple(ts));
                         }catch(Exception e){
                            Debug.out(e);
                         }
                         return;
                     }
                     _tspaceClients.addElement(clientID);
                 }
                 // AbortTrans and CommitTrans end the transaction, so the client ID leaves the
                 // list; PurgeWait sent by command does not remove it.
                 if( command.equals("AbortTrans") )
                     _tspaceClients.removeElement(clientID);
                 else if( command.equals("CommitTrans") )
                     _tspaceClients.removeElement(clientID);

                    Thread.yield();

                // Galaxy space is read from the server on each call rather than relying on the
                // value set in setup.
                _galaxyTS = _tsserver.galaxy();

                // The new thread gets the command tuple, this object as the target for its reply,
                // the user name and the shared thread group.
                Thread task = new TSDispatch( cmdTuple,
                                    1,
                                    _dispatchThreadNumber++,
                                    _galaxyTS, this, userName, _dispatchGroup);
                task.start();
            }catch(Exception e){
               Debug.out(e);
            }
       }catch(Exception e){
         Debug.out(e);
       }
   }

   /**
     * Get a command response from the TupleSpace server.
     *
     */
    public Tuple getResponse()
    {
        // Blocks until a reply is queued, removes the oldest and returns a clone; an interrupt is
        // ignored and waiting resumes, so only a reply ends the wait.
        SuperTuple t = null;
        synchronized (_queue) {
          while (true) {
            try {
              if (_queue.size() > 0)
                t = (Tuple) _queue.firstElement();
              if (t != null) {
                _queue.removeElementAt(0);
                break;
              }
              _queue.wait();
            }
            catch (InterruptedException e) {
            }
          }
        }
        // If cloning fails the reply has already been removed from the queue and null is returned.
        if (t != null){
            try{
               t = (SuperTuple) t.clone();
            }catch(CloneNotSupportedException e){
                Debug.out(e);
                t = null;
            }
        }
        return (Tuple) t;
    }

    /**
     * Reply tuple is (status, sequenceNumber, t); a BadPassword rejection for sequence 5 becomes
     * ("Exception", 5, (exception)).
     */
    public boolean sendResponse( String status, Integer sequenceNumber, SuperTuple t){
        SuperTuple st= new Tuple();
        if( Debug.ON )
            Debug.out("sendResponse: Seq="+sequenceNumber+" status="+status+" Value="+t);
        // Null status or sequence number returns false without queueing anything.
        if( status == null || sequenceNumber == null){
            Debug.out( 0, "Internal error: null args passed in to sendResponse");
            return false;
        }
        Field f;
        try{
            st.add(new Field(status));
            st.add(new Field(sequenceNumber));
            // A null t becomes a typed null SuperTuple field, so every reply keeps three fields.
            if( t == null){//ok to have no tuple
                f = new Field(SuperTuple.class, null);
            }else{
                f =  new Field(t);
            }
            st.add(f);

            synchronized( _queue ){
               _queue.addElement(st);
               // notifyAll wakes any thread blocked in getResponse.
               _queue.notifyAll();
            }
        }catch(NullPointerException e){
             Debug.out( 0, e);
        }catch(Exception e){
             Debug.out( 0,"Got exception \""+e.getClass().getName()+"\": ", e);
             return false;
        }catch(Error x){
             Debug.out( 0,"Got error \""+x.getClass().getName()+"\": ");
             Debug.out(x);
             return false;
        }
        return true;
    }
    public Principal getUserPrincipal(){
        return _userPrincipal;
    }
    /**
     * Returns the vector itself, so callers see later additions and removals.
     */
    public Vector getTSpaceClients(){
        return _tspaceClients;
    }

    //==========================================================================
    // Private Methods
    //==========================================================================

    /**
     * Build a command tuple
    **/
    private static Tuple makeCommandTuple( String ts,
                                           String command,
                                           SuperTuple t)
        throws TupleSpaceException
    {
        // Inner tuple (space name, command, tuple); talkToAServer wraps it with the sequence
        // number, client ID and status.
        return new Tuple(ts, command, t);
    }

}
