package com.ibm.tspaces;

/**
 * A TupleSpaceException raised on the server side.
 */
public class TupleSpaceServerException extends TupleSpaceException {

    public TupleSpaceServerException(String msg) {
        super(msg);
    }

    /**
     * A message key followed by its details, as in TupleSpaceException.
     */
    public TupleSpaceServerException(String key, Object... args) {
        super(key, args);
    }
}
