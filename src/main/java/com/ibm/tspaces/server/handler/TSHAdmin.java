/*
 * Handles administrative commands for a tuple space server. command() dispatches on the exact
 * command string either to listing every command name registered along a named space's factory
 * chain or to bumping the server's update counter, and it rethrows any TupleSpaceException as a
 * TSHandlerException carrying only the message. attributes() asks for the single "Admin" access
 * attribute whatever the command or arguments. command is synchronized, so calls on one handler
 * instance run one at a time.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.ac.TsAclDBase;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TSHAdmin extends TSHandler {
        public static final String GET_COMMAND_LIST = "GetCommandList";
        public static final String SET_UPDATE_FLAG = "SetUpdateFlag";

        private TsAclDBase _aclDB = null;


        private Hashtable _userTable = null;

        public TSHAdmin() {
                super();
        }

        // Every Admin command requires the "Admin" access attribute
        public AccessAttribute[] attributes(String commandString, 
                                            SuperTuple argTuple) {	
              AccessAttribute[] retValue = new AccessAttribute[1];

              retValue[0] = new AccessAttribute("Admin");
              
              return retValue;
        }

        public synchronized SuperTuple command(TS galaxy, String cmdString, 
                                               SuperTuple argTuple, String clientID, 
                                               TSResponse communicator, String user) 
                throws TSHandlerException, LMAbortedException{

                Tuple retValue = null;

                Thread tCurrent = Thread.currentThread();

                try
                {
                        // Matching is exact and case-sensitive; any other name is rejected with a
                        // TSHandlerException instead of returning null.
                        if (cmdString.equals(GET_COMMAND_LIST))
                                retValue = getCommandList(argTuple, clientID);
                        else if (cmdString.equals(SET_UPDATE_FLAG))
                                retValue = setUpdateFlag();
                        else
                                throw new TSHandlerException("Unsupported Admin command " + cmdString);
                }
                catch(TupleSpaceException tse)
                {
                        // The stack trace goes to stderr because the rethrown exception keeps only
                        // the message text.
                        tse.printStackTrace();
                        throw new TSHandlerException(tse.getMessage());
                }

                if (TSServer._DEBUG) 
                        System.err.println("retValue = " + retValue);

                return retValue;
        }

        private Tuple getCommandList(SuperTuple argTuple, String clientID) throws 
                TSHandlerException, LMAbortedException {

                String spaceName = "";
                try {
                        // The space name comes from the first field when one exists, and that
                        // field must hold a String or the cast throws ClassCastException; with no
                        // fields the default set above is used.
                        if (argTuple.numberOfFields() > 0) {
                                spaceName = 
                                        (String)argTuple.getField(0).getValue();
                        }
                }
                catch (TupleSpaceException tse) {
                        throw new TSHandlerException(tse.getMessage());
                }

                // first make sure that space exists
                TS ts = null;
                try {
                        // A lookup failure is only printed and leaves ts null, so it ends in the
                        // same "does not exist" exception as a missing space.
                        ts = TS.getTS(TSServer.getRef().galaxy(), spaceName, clientID);
                }
                catch (TupleSpaceException tse)	{
                        tse.printStackTrace();
                }
                if (ts == null) {
                        System.out.println("Space does not exist");
                        throw new TSHandlerException("GetComandList: Space " + spaceName + " does not exist");
                }

                Vector list = new Vector(20);
                TSFactory factory = ts.getFactory();
                Enumeration factoryNames = factory.getCommands();
                // Walks the linked list of factories through nextFactory and appends each
                // factory's command names in order, keeping duplicates. The walk ends when
                // nextFactory is null or when a factory's getCommands returns null.
                while(factoryNames != null) {
                        while (factoryNames.hasMoreElements()) {
                                list.addElement(factoryNames.nextElement());
                        }
                        factory = factory.nextFactory;
                        if (factory != null)
                                factoryNames = factory.getCommands();
                        else
                                factoryNames = null;
                }

                // Each collected name is cast to String, so a non-String entry would throw
                // ClassCastException here. Example: factories offering ("Read","Write") and then
                // ("Status") produce the tuple ("Read","Write","Status").
                String returns[] = new String[list.size()];
                int i = 0;
                Enumeration en = list.elements();
                while (en.hasMoreElements())
                        returns[i++] = (String)en.nextElement();

                try {
                        return new Tuple(returns);
                }
                catch (TupleSpaceException tse) {
                        throw new TSHandlerException(tse.getMessage());
                }
        }

        private Tuple setUpdateFlag() throws TSHandlerException, LMAbortedException {
                // The empty tuple only acknowledges the request; the sole effect is the server's
                // update count rising by one.
                Tuple tRetValue = new Tuple();
                TSServer.getRef().incrementUpdateCount();
                return tRetValue;
        }


}
