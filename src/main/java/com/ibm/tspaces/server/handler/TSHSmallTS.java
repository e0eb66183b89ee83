package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.lock.LMAbortedOKException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSDB;
import com.ibm.tspaces.server.TSException;
import com.ibm.tspaces.server.TSServer;
import com.ibm.tspaces.server.tsmmdb.TSMMDB;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class to handle access to a TupleSpace.
 */
public class TSHSmallTS extends TSHandler {

	private static boolean _DEBUG = false;

	/**
	 * Keys are case-sensitive and must match the command strings tested in command() exactly, e.g.
	 * "ADDHANDLER" in upper case.
	 */
	static Hashtable _attributeTable;

    static  {
        /*
         * Create hashtable of commands mapped to access attributes.
         * Handlers are free to map commands to Access attributes as they choose.
         * This handler assigns one or more access attributes to any TS command.
         */
        _attributeTable = new Hashtable();
        // read only operations
        AccessAttribute[] readAttributes = new AccessAttribute[1];
        readAttributes[0] = AccessAttribute._READ_ATTRIBUTE;
        _attributeTable.put("Read", readAttributes);
        _attributeTable.put("ReadTupleById", readAttributes);
        _attributeTable.put("Scan", readAttributes);
        _attributeTable.put("WaitToRead", readAttributes);
        _attributeTable.put("ScanAll", readAttributes);
        _attributeTable.put("Count", readAttributes);
        _attributeTable.put("EventRegister", readAttributes);
        _attributeTable.put("EventDeRegister", readAttributes);
        _attributeTable.put("IndexStatus", readAttributes);
        _attributeTable.put("PurgeWait", readAttributes);

        // write and read operations
        AccessAttribute[] writeReadAttributes = new AccessAttribute[2];
        writeReadAttributes[0] = AccessAttribute._READ_ATTRIBUTE;
        writeReadAttributes[1] = AccessAttribute._WRITE_ATTRIBUTE;
        _attributeTable.put("Update", writeReadAttributes);
        _attributeTable.put("MultiUpdate", writeReadAttributes);
        _attributeTable.put("Take", writeReadAttributes);
        _attributeTable.put("TakeTupleById", writeReadAttributes);
        _attributeTable.put("WaitToTake", writeReadAttributes);
        _attributeTable.put("ConsumingScan", writeReadAttributes);
        _attributeTable.put("Delete", writeReadAttributes);
        _attributeTable.put("DeleteAll", writeReadAttributes);
        _attributeTable.put("Rhonda", writeReadAttributes);
        _attributeTable.put("IndexCreate", writeReadAttributes);
        _attributeTable.put("IndexDestroy", writeReadAttributes);

        // write only operations
        AccessAttribute[] writeAttributes = new AccessAttribute[1];
        writeAttributes[0] = AccessAttribute._WRITE_ATTRIBUTE;
        _attributeTable.put("Write", writeAttributes);
        _attributeTable.put("MultiWrite", writeAttributes);
        _attributeTable.put("DeleteTupleById", writeAttributes);

        // No Attributes
        AccessAttribute[] noAttributes = new AccessAttribute[0];


        // admin only operations
        AccessAttribute[] adminAttributes = new AccessAttribute[1];
        adminAttributes[0] = AccessAttribute._ADMIN_ATTRIBUTE;
        _attributeTable.put("ADDHANDLER", adminAttributes);
        _attributeTable.put("ADDFACTORY", adminAttributes);
        _attributeTable.put("CheckPoint", adminAttributes);


    }

    /*
     * Returns Access Attributes assigned to this command
     */
    public AccessAttribute[] attributes(String command, SuperTuple data)
        throws TSHandlerException {

        // Unknown commands yield null because Hashtable.get returns null for a missing key.
        // Commands in one group share a single array, so changing one entry changes it for every
        // command in that group.
        return (AccessAttribute[]) _attributeTable.get(command);

    }

    /*
     * returns true if this Handler knows how to handle the commands defined.  The signature
     * parameter may be used if the handler can handle only a subset of signatures.  SuperTuple 
     * parameters may be null if not needed.  The TSName will specify what TS is to be accessed now.
     */
    public final boolean handles(String command, SuperTuple signature) {
        // Accepts every command. Ones it cannot run are rejected later by the final else in
        // command().
        return true;
    }

    /*
     * Returns the Results of the command execution.
     * Execute command text on TS with TSName.
     * Supply Any Return Value results.
     * Null if no return value.
     * Supply response for event handling.
     * user -the user the command runs for.
     */
    public SuperTuple command(
        TS tsObj,
        String cmd,
        SuperTuple data,
        String clientID,
        TSResponse response,
        String user)
        throws TSHandlerException, LMAbortedException {

    	// DeleteTupleById, EventRegister and EventDeRegister leave this null, so callers get no
    	// result tuple for them.
    	SuperTuple retTuple = null;
        TSDB tsdb = tsObj.getTSDB();
        if (Debug.ON) Debug.out(" ---->" + cmd + " <------" + data.toString());


        try {
            if (cmd.equals("Take")) {
                retTuple = tsdb.findAndDeleteTuple(clientID, data);
            } else if (cmd.equals("Read")) {
                retTuple = tsdb.findTuple(clientID, data);
            } else if (cmd.equals("ReadTupleById")) {
                retTuple = tsdb.fetchTupleById(clientID, data.getTupleID());
            } else if (cmd.equals("TakeTupleById")) {
                TupleID tid = data.getTupleID();
                // The tuple is fetched before deletion so its contents can still be returned.
                retTuple = tsdb.fetchTupleById(clientID, tid);
                tsdb.deleteTupleById(clientID, tid);
            } else if (cmd.equals("Write")) {
                TupleID tid = tsdb.insertTuple(clientID, data);
                // The TupleID class is loaded on first use and cached in the static field for
                // later calls.
                retTuple =
                    new Tuple(new Field(TupleID.class, tid));
            } else if (cmd.equals("MultiWrite")) {
            	retTuple = new Tuple();

                for (Enumeration e = data.fields(); e.hasMoreElements();) {
                	// Each field of data must hold a SuperTuple. The result gets one TupleID per
                	// record, in input order.
                	SuperTuple record = (SuperTuple) ((Field) e.nextElement()).getValue();
                    TupleID tid = tsdb.insertTuple(clientID, record);

                    retTuple.add (new Field(TupleID.class, tid));
                }
            } else if (cmd.equals("Update")) {
                TupleID tid = null;
                SuperTuple oldTup = null;
                SuperTuple newTup = null;

                // Field 0 is the tuple to match and field 1 its replacement.
                oldTup = (SuperTuple) data.getField(0).getValue();
                newTup = (SuperTuple) data.getField(1).getValue();

                tid = tsdb.updateTuple(clientID, oldTup, newTup);
                retTuple = new Tuple(new Field(TupleID.class, tid));

            } else if (cmd.equals("MultiUpdate")) {
            	retTuple = new Tuple();
                TupleID tid = null;

                SuperTuple rec = null;

                for (Enumeration e = data.fields(); e.hasMoreElements();) {

                    rec = (SuperTuple) ((Field) e.nextElement()).getValue();

                    tid = tsdb.updateTuple(clientID, rec, rec);
                    retTuple.add (new Field(TupleID.class, tid));
                }

            } else if (cmd.equals("DeleteTupleById")) {
                tsdb.deleteTupleById(clientID, data.getTupleID());
            } else if (cmd.equals("WaitToTake")) {
                retTuple = tsdb.blockingDeleteTuple(clientID, data);
            } else if (cmd.equals("WaitToRead")) {
                retTuple = tsdb.blockingFindTuple(clientID, data);
            } else if (cmd.equals("Scan")) {
                retTuple = tsdb.scanTuple(clientID, data);
            } else if (cmd.equals("ConsumingScan")) {
                retTuple = tsdb.consumingScanTuple(clientID, data);
            } else if (cmd.equals("DeleteAll")) {
            	retTuple = new Tuple();
                int ret = -1;
                ret = tsdb.deleteAll(clientID);
                // The result holds one Integer field, the value returned by deleteAll.
                retTuple.add(new java.lang.Integer(ret));
            } else if (cmd.equals("Delete")) {
            	retTuple = new Tuple();
                int ret = -1;
                ret = tsdb.deleteTuples(clientID, data);
                retTuple.add(new java.lang.Integer(ret));
            } else if (cmd.equals("ScanAll")) {
                retTuple = tsdb.scanAllTuple(clientID);
            } else if (cmd.equals("Count")) {
                int cnt = tsdb.countTuple(clientID, data);
                retTuple = new Tuple();
                retTuple.add(cnt);
            } else if (cmd.equals("EventRegister")) {
                tsdb.addExternalWaiter(data, response);
            } else if (cmd.equals("EventDeRegister")) {
                tsdb.removeExternalWaiter(data, response);
            } else if (cmd.equals("ADDHANDLER")) {
                String handlername =
                    (String) (data.getField(0).getValue());
                String code = (String) (data.getField(1).getValue());
                byte[] jarfile = (byte[]) (data.getField(2).getValue());
                // Expects fields in the order handler name, code string, jar bytes.
                retTuple = tsObj.addHandler(handlername, code, jarfile);
            } else if (cmd.equals("ADDFACTORY")) {
                String classname = (String) (data.getField(0).getValue());
                byte[] code = (byte[]) (data.getField(1).getValue());
                try {
                    tsObj.setFactory(classname, code);
                } catch (TSFactoryException ex) {
                    // Converted so callers see only TSHandlerException from this command.
                    throw new TSHandlerException(ex.getMessage());
                }
                // return factory name
                retTuple = new Tuple(classname);
            } else if (cmd.equals("IndexCreate")) {
                retTuple = tsdb.indexCreate(clientID, data);
            } else if (cmd.equals("IndexStatus")) {
                retTuple = tsdb.indexStatus(clientID, data);
            } else if (cmd.equals("IndexDestroy")) {
                retTuple = new Tuple();
                tsdb.indexDestroy(clientID, data);
            } else if (cmd.equals("PurgeWait")) {
            	retTuple = new Tuple();
                tsdb.removeInternalWaiter(clientID);
            } else if (cmd.equals("CheckPoint")) {
                retTuple = new Tuple();
                tsdb.checkpoint();
            } else if (cmd.equals("Rhonda")) {
            	retTuple = rhonda(tsObj, cmd, data, clientID, user);
            } else {
                // Err if command not implemented
                throw new TSException("TSHandlerCmdNotImplemented", cmd, tsObj.getTSName());
            }
        } catch (LMAbortedOKException ex) {
            // probably okay
            Debug.out(2, "TSHSmallTS: LMAbortedOKException ignored.");
            // Rethrown as is, never wrapped in a TSHandlerException.
            throw ex;
        } catch (TupleSpaceException ex) {
            if (Debug.ON) Debug.out(ex);
            // Other space errors are wrapped with their message, the command and the space name.
            throw new TSHandlerException("TSHandlerCommandError", ex.getMessage(), cmd, tsObj.getTSName());
        }
        if (Debug.ON) Debug.out("returning \t" + retTuple);
        return retTuple;
    }

    private SuperTuple rhonda (TS tsObj, String cmd, SuperTuple data, String clientID, String user) throws TSHandlerException, LMAbortedException {
    	SuperTuple retTuple = null;
    	SuperTuple tuple = null;
    	TSDB tsdb = tsObj.getTSDB();

        // The exchange runs under a second client ID ("Rhonda" plus the caller's), and only TSMMDB
        // backs it here.
        if (!(tsdb instanceof TSMMDB)) {
            Debug.out("Rhonda operation only supported by TSMMDB");
            throw new TSHandlerException("Rhonda operation not supported");
        }

    	Tuple sig = null;
    	String rhondaName = null;
    	String opName = null;

        try {
	    	// Field 0 of data must hold a Tuple template; any other value throws
	    	// ClassCastException.
	    	SuperTuple templateTuple = (Tuple) data.getField(0).getValue();

	    	// try to take an existing Rhonda tuple; null if there is none
	    	Tuple search = new Tuple("Rhonda", new Field (String.class));
	    	// Takes a "Rhonda" tuple with any String second field. If it returns null, no partner
	    	// is waiting and this caller takes the first-side branch. Otherwise it is the second
	    	// side.
	    	tuple = tsdb.findAndDeleteTuple(clientID, search);
	        rhondaName = "Rhonda"+clientID;

    		if (tuple == null) {
    			// if is service operation

    			// insert Rhonda blessing tuple (keep tuple committed)
    			Tuple blessing = new Tuple("Rhonda", clientID);
				// The partner takes this tuple and reads field 1 to find the client ID holding this
				// caller's operands. Field 1 must stay the plain client ID.
				tsdb.insertTuple(clientID, blessing);
                TSServer.getTransMgr().commitTrans(clientID);

				// create new space for this particular Rhonda Op and start transaction inside new TS
				TSServer.getTransMgr().beginTrans(rhondaName);

				// store operands in Rhonda space
				sig = new Tuple("Rhonda", new Integer(0));
				// Operand tuple layout is "Rhonda", marker 0, then the template fields. For
				// example, a two-field template gives a four-field tuple.
				for(int i = 0; i < templateTuple.numberOfFields(); i++)
				    sig.add(templateTuple.getField(i));
			    tsdb.insertTuple(rhondaName, sig);

	        	// search for results of this operation
	        	sig = new Tuple("Rhonda", new Integer(1));
	        	// The result template carries only field types, so any values the partner writes
	        	// under marker 1 match.
	        	for(int i = 0; i < templateTuple.numberOfFields(); i++)
	        	    sig.add((templateTuple.getField(i)).getType());
	        	tuple = null;

	        	// poll every 2 seconds until the partner has stored its result
	        	while (tuple == null) {
		        	// Polls every two seconds with no time limit. An interrupt is swallowed and
		        	// the loop keeps waiting, so this caller stays blocked until the partner
		        	// stores its marker-1 result tuple.
		        	try { Thread.currentThread().sleep(2000); } catch (InterruptedException ex) {}
	        		tuple = tsdb.findAndDeleteTuple(rhondaName, sig);
	        	}

	        	// return results
	        	retTuple = new Tuple ();
	    		for(int i = 0; i < templateTuple.numberOfFields(); i++)
	    		    retTuple.add(tuple.getField(i+2));

				// Ends the transaction begun on rhondaName once the result has been read.
				TSServer.getTransMgr().abortTrans(rhondaName);
	    		return retTuple;
    		} else {
    			// else intercept and replace

	    		TSServer.getTransMgr().commitTrans(clientID);
	    		// Field 1 of the taken tuple is the first caller's clientID. Prefixing it with
	    		// "Rhonda" gives exactly the rhondaName where the first caller stored its
	    		// operands.
	    		opName = "Rhonda" + (String)tuple.getField(1).getValue();

		        Tuple rhtempl = new Tuple ("Rhonda", new Integer(0));
		    	for(int i = 0; i < templateTuple.numberOfFields(); i++)
		    	    rhtempl.add(new Field(templateTuple.getField(i).getType()));

		    	// Blocks until the first caller's marker-0 operands exist. Only field types are
		    	// used, so any operand values match.
		    	tuple = tsdb.blockingDeleteTuple(opName, rhtempl);
		    	// replace value
				SuperTuple replaceTuple = new Tuple("Rhonda", new Integer(1));
		    	for(int i = 0; i < templateTuple.numberOfFields(); i++)
				    replaceTuple.add(templateTuple.getField(i));
			    // Stores this caller's own fields under marker 1, which the first caller is
			    // polling for. Each side therefore receives the other side's field values, so both
			    // templates must have the same field count and types.
			    tsdb.insertTuple(opName, replaceTuple);

			    retTuple = new Tuple();
		    	for(int i = 0; i < templateTuple.numberOfFields(); i++)
		    	    retTuple.add(tuple.getField(i+2));
	        }
        } catch (LMAbortedOKException ex) {
            // probably okay
            Debug.out(2, "TSHSmallTS: LMAbortedOKException ignored.");
            throw ex;
        } catch (TupleSpaceException ex) {
            Debug.out(ex);
            throw new TSHandlerException("TSHandlerCommandError", ex.getMessage(), cmd, tsObj.getTSName());
        }

        return retTuple;
    }
}
