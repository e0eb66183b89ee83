/*
 * Serves commands addressed to the galaxy space, where each tuple space is recorded as a
 * four-field tuple of name, String, Integer and the TS object. command() dispatches on the command
 * name to forward a command to another space, test whether a space exists, report status, shut the
 * server down, create a space or destroy one. Lookups build a template with makeGalaxyTuple(name)
 * and run it against the galaxy as "SuperUser". The per-instance _tsCache maps names to TS
 * objects; TSCreate and getTS fill it, and TSDestroy removes the entry, so ProcessCommand can skip
 * repeated galaxy reads. The static attribute table supplies the access attributes that
 * attributes() returns for each command.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.ConfigTuple;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSServer;

import java.util.Hashtable;

public class TSHGalaxy extends TSHandler {
        /**
         * Shared by every instance and filled once in the static block; commands absent from it,
         * such as ProcessCommand, make attributes() return null.
         */
        static Hashtable _attributeTable = new Hashtable();
        Hashtable _tsCache = new Hashtable();

        static {
                AccessAttribute[] readAttrs = {AccessAttribute._READ_ATTRIBUTE};
                AccessAttribute[] adminAttrs = {AccessAttribute._ADMIN_ATTRIBUTE};
                AccessAttribute[] createAttrs = {AccessAttribute._CREATE_ATTRIBUTE};

                _attributeTable.put("TupleSpaceExists", readAttrs);
                _attributeTable.put("Status", readAttrs);
                _attributeTable.put("TSCreate", createAttrs);
                _attributeTable.put("TSAccess", readAttrs);
                _attributeTable.put("TSDestroy", adminAttrs);
                _attributeTable.put("Shutdown", adminAttrs);
        }

        public TSHGalaxy() {
        }

        public AccessAttribute[] attributes(String cmdString, SuperTuple tp) 
                throws TSHandlerException{
                return (AccessAttribute[])_attributeTable.get(cmdString); 
        }


        public SuperTuple command(TS galaxy, String cmdString, SuperTuple argTuple, String clientID,  
                                  TSResponse communicator, String user) 
                throws TSHandlerException, LMAbortedException {

                TS targetTS = null;

                Thread tCurrent = Thread.currentThread();

                if (Debug.ON) {
                        Debug.out(" ---> " + cmdString + " <---- " + argTuple.toString());
                }	

                // ProcessCommand expects field 0 to be the target space name, field 1 the command
                // string and field 2 the SuperTuple of arguments. The target's result is returned
                // unchanged and is checked against the caller's user, not "SuperUser".
                if (cmdString.equals("ProcessCommand")) {
                        // process commands on behalf of another TS
                        try {
                                String tsName = (String)argTuple.getField(0).getValue();
                                targetTS = getTS(tsName, galaxy, clientID, communicator);
                                String targetCmdString = (String)argTuple.getField(1).getValue();
                                SuperTuple targetArgTuple = (SuperTuple)argTuple.getField(2).getValue();
                                return targetTS.command(targetCmdString, targetArgTuple, clientID, communicator, user);
                        }
                        catch (LMAbortedOKException lmae) {
                                //is not an error condition
                                if (Debug.ON) {
                                        Debug.out(lmae.getMessage());
                                }
                                // A fresh LMAbortedOKException is thrown, so the original message
                                // survives only in the debug output.
                                throw new LMAbortedOKException();
                        }
                        catch (TupleSpaceException tse) {
                                if (Debug.ON) {
                                        Debug.out("TSHGalaxy.PROCESSCMD: ", tse);
                                }
                                throw new TSHandlerException("TSHGalaxy", tse.getMessage());
                        }
                } else if (cmdString.equals("TupleSpaceExists")) {

                        try {
                                String tsName = (String)argTuple.getField(0).getValue();
                                // The read uses a template with only the name filled in, so any
                                // galaxy entry with that name matches; a null result means no such
                                // space. Example: asking for a name with no entry returns
                                // Tuple(Boolean.FALSE).
                                Tuple targetTSTuple = (Tuple)galaxy.command("Read", 
                                                                            makeGalaxyTuple(tsName), clientID, 
                                                                            communicator, "SuperUser");
                                boolean isThere = targetTSTuple != null ? true : false;
                                return new Tuple(new Boolean(isThere));
                        }
                        catch (TupleSpaceException tse) {
                                Debug.out(tse);
                                throw new TSHandlerException("TSHGalaxy", tse.getMessage());
                        } 

                } else if (cmdString.equals("Status")) {
                        try {
                                // The reply has two fields: the literal "Running" and the server
                                // version.
                                return new Tuple("Running", TSServer.getVersion());
                        }
                        catch (TupleSpaceException tse) {
                                throw new TSHandlerException("TSHGalaxy", tse.getMessage());
                        }
                } else if (cmdString.equals("Shutdown")) {
                        try {
                                // The reply "OK" is built only after shutdown returns without
                                // throwing.
                                TSServer.getRef().shutdown(20);
                                return new Tuple("OK");
                        }
                        catch (TupleSpaceException tse) {
                                Debug.out(tse);
                                throw new TSHandlerException("TSHGalaxy", tse.getMessage());
                        }
                } else if (cmdString.equals("TSCreate")) {
                        try {
                                String tsName = (String)argTuple.getField(0).getValue();
                                SuperTuple configTuple = (SuperTuple)argTuple.getField(1).getValue();
                                SuperTuple accessPermissions = (SuperTuple)argTuple.getField(2).getValue();

                                // kind of a hack, but create a configtuple out of the supertuple
                                if (configTuple != null && !(configTuple instanceof ConfigTuple)) {
                                        ConfigTuple ct = new ConfigTuple();
                                        for (int i=0; i<configTuple.numberOfFields(); i++)
                                                ct.add(configTuple.getField(i));
                                        configTuple = ct;
                                }

                                TS theSpace = TS.makeTS(galaxy.tsServer(), tsName, (ConfigTuple)configTuple, 
                                                        accessPermissions, communicator, clientID);
                                // Caching the new space lets a later ProcessCommand on this
                                // handler reach it without reading the galaxy.
                                _tsCache.put(tsName, theSpace);
                                return new Tuple(tsName);
                        }
                        catch (LMAbortedException lmae) {
                                Debug.out(lmae);
                                // The rethrown LMAbortedException is a new instance, so its
                                // details appear only in the log line above.
                                throw new LMAbortedException();
                        }
                        catch (TupleSpaceException tse) {
                                Debug.out(tse);
                                throw new TSHandlerException(tse.getMessage());
                        }
                } else if (cmdString.equals("TSDestroy")) {
                        try {
                                String tsName = (String)argTuple.getField(0).getValue();			
                                // The "Galaxy" and "Admin" spaces are refused before anything is
                                // taken from the galaxy.
                                if (tsName.equals("Galaxy") || 
                                    tsName.equals("Admin"))
                                        throw new TSHandlerException("TSNoDelete", tsName);

                                // Take removes the matching galaxy entry; a null result means the
                                // name was not registered, and that is reported as TSNonExists.
                                Tuple targetTSTuple = (Tuple)galaxy.command("Take", makeGalaxyTuple(tsName),
                                                                            clientID, communicator, "SuperUser");
                                if (targetTSTuple == null) {
                                        throw new TSHandlerException("TSNonExists", tsName);
                                }
                                // Dropping the cached TS keeps ProcessCommand from reaching a
                                // space whose galaxy entry has just been taken.
                                _tsCache.remove(tsName);
                                return new Tuple(tsName);
                        }
                        catch (TupleSpaceException tse) {
                                Debug.out(tse);
                                throw new TSHandlerException(tse.getMessage());
                        }
                } else {
                        throw new TSHandlerException("TSHGCmdNotFound", cmdString);
                }
        }

        // returns a galaxy tuple suitable for matching against galaxy space
        public static Tuple galaxyTemplate() {
                try {

                        // Every field is a typed formal with no value, so this template matches
                        // any four-field tuple of these types; makeGalaxyTuple then fills field 0
                        // with a name.
                        return new Tuple(new Field(String.class), new Field(String.class),
                                         new Field(Integer.class), new Field(TS.class));
                }
                catch (TupleSpaceException tse) {
                        Debug.out(tse);
                        return null;
                }

        }

        private TS getTS(String tsName, TS galaxy, String clientID,  
                         TSResponse communicator)  throws TupleSpaceException {

                TS targetTS = null;	
                // On a cache miss the galaxy is read and the TS object is taken from field 3 and
                // cached. A missing entry throws instead of returning null.
                targetTS = (TS)_tsCache.get(tsName);
                if (targetTS == null) {
                        Tuple targetTSTuple = 
                                (Tuple)galaxy.command("Read", makeGalaxyTuple(tsName),
                                                      clientID, communicator, "SuperUser");
                        if (targetTSTuple == null) {
                                throw new TSHandlerException("TSHGalaxy: Unable to locate TupleSpace: " + tsName);
                        }
                        targetTS = (TS)targetTSTuple.getField(3).getValue();
                        _tsCache.put(tsName, targetTS);
                }
                return targetTS;
        }

        // galaxy tuples have the following characteristics:
        // field 0 == String and != null
        // field 1 == String and != null
        // field 2 == Integer and != null
        // field 3 == TS and != null
        public static boolean isGalaxyTuple(SuperTuple t) {
                boolean check = false;
                try {
                        // Because && short-circuits, the fields are read only after the tuple is
                        // confirmed non-null, a Tuple and exactly four fields long.
                        check = (t != null) &&
                                (t instanceof Tuple) &&				
                                (t.numberOfFields() == 4) && 
                                (t.getField(0).getValue() instanceof String) &&
                                (t.getField(1).getValue() instanceof String) &&
                                (t.getField(2).getValue() instanceof Integer) &&
                                (t.getField(3).getValue() instanceof TS);
                }
                catch (TupleSpaceException tse) {
                        Debug.out(tse);
                        // A field-access failure becomes an Error, so callers never see false for
                        // that case.
                        throw new Error(tse.getMessage());
                }
                return check;
        }


        // creates a static galaxy tuple, only name is settable
        public static Tuple makeGalaxyTuple(String tsName) 
                throws TSHandlerException
        {
                try {
                        // A fresh template is built on every call, so setting field 0 cannot
                        // change a tuple handed out earlier.
                        Tuple returns = galaxyTemplate();
                        Field f = returns.getField(0);
                        f.setValue(tsName);
                        return returns;
                }
                catch (TupleSpaceException tse) {
                        Debug.out(tse);
                        Object[] args = {tse.getMessage()};
                        throw new TSHandlerException("TSHGalaxy", args);
                }
        }

        // creates an actual real tuple to insert into galaxy space
        public static Tuple makeGalaxyTuple(String tsName, String dbCon, int index, TS ts) 
                throws TupleSpaceException {
                // The index is boxed to Integer so that field 2 has the type galaxyTemplate and
                // isGalaxyTuple expect.
                return new Tuple(tsName, dbCon, new Integer(index), ts);
        }
}
