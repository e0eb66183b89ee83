package com.ibm.tspaces.server;

import com.ibm.tspaces.TupleSpaceException;

/**
 * A server-side error. Built either from a plain message or from a message key plus its
 * arguments; the message then reads "key: arg1, arg2, ..." because it is what reaches the client.
 */
public class TSException extends TupleSpaceException {

    public TSException(String msg) {
        super(msg);
    }

    public TSException(String key, Object... args) {
        super(key, args);
    }
}
