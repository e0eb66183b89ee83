package com.ibm.tspaces;

/**
 * A TupleSpaceException raised on the server side.
 */
public class TupleSpaceServerException extends TupleSpaceException {

    public TupleSpaceServerException(String msg) {
        super(msg);
    }

    public TupleSpaceServerException(String key, String detail) {
        super(key, new Object[] { detail });
    }

    public TupleSpaceServerException(String key, String a, String b) {
        super(key, new Object[] { a, b });
    }
}
