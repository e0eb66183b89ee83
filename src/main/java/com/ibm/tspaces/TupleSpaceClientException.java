package com.ibm.tspaces;

/**
 * A TupleSpaceException raised on the client side.
 */
public class TupleSpaceClientException extends TupleSpaceException {

    public TupleSpaceClientException(String msg) {
        super(msg);
    }
}
