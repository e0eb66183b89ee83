package com.ibm.tspaces;

/**
 * A server transaction. The commands sent with one Transaction (TSCmd.command) are one
 * transaction on the server: the first opens it, "CommitTrans" or "AbortTrans" ends it.
 * Use a new Transaction for the next one.
**/

public class Transaction {

    String _clientID = TSCmdSocketImpl.newClientID();
    boolean _started = false;

    public String toString() {
        return "Transaction " + _clientID;
    }
}
