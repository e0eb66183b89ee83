/*
 * Thrown by TSFactory when loading or instantiating a handler class fails; built from a plain
 * message or a message key with its arguments.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.server.TSException;

public class TSFactoryException extends TSException {

    public TSFactoryException(String msg) {
        super(msg);
    }

    public TSFactoryException(String key, Object... args) {
        super(key, args);
    }
}
