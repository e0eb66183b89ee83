package com.ibm.tspaces;

/**
 * The command interface of a connection to a TupleSpace server: every command a TupleSpace
 * sends goes through command(). TSCmdSocketImpl talks to a server over a socket,
 * TSCmdLocalImpl to the TSServer in the same JVM.
**/

public interface TSCmd {

    /**
     * Send a command for a space and wait for its result. With a Transaction the command is
     * part of that server transaction, else it is committed on its own.
     */
    public SuperTuple command(String command, SuperTuple tuple, String spaceName, Transaction trans)
        throws TupleSpaceCommunicationException, TupleSpaceClientException, TupleSpaceServerException;

    /**
     * Call eventHandler for every event the server sends under waiterId.
     */
    public void eventRegister(int waiterId, Callback eventHandler, String command, String space_name, boolean persistent);

    /**
     * Next response from the server (status, sequence number, value); null once the connection
     * is gone.
     */
    public Tuple getResponse();

    public void close();
}
