package com.ibm.tspaces;

/**
 * A TupleSpaceException raised when talking to the server fails (timeout, interrupt).
 */
public class TupleSpaceCommunicationException extends TupleSpaceException {

    public TupleSpaceCommunicationException(String msg) {
        super(msg);
    }
}
