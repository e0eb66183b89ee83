package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.TSResponse;
import com.ibm.tspaces.lock.LMAbortedException;
import com.ibm.tspaces.server.TS;

/**
 * A handler executes commands on a space. A factory (TSFactory) chooses the handler for a command.
 */
public abstract class TSHandler {

    /**
     * Returns the access attributes the command needs; null or empty means no check.
     */
    public abstract AccessAttribute[] attributes(String cmd, SuperTuple arg)
            throws TSHandlerException;

    /**
     * Executes the command on the space and returns the result for the client.
     */
    public abstract SuperTuple command(TS ts, String cmd, SuperTuple arg,
            String clientID, TSResponse resp, String user)
            throws TSHandlerException, LMAbortedException;

    /**
     * True if this handler can run the command with this argument.
     */
    public boolean handles(String cmd, SuperTuple signature) {
        return true;
    }
}
