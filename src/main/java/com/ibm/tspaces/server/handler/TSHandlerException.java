/*
 * Declared by TSHandler's attributes() and command(); built from a plain message or a message key
 * with its arguments.
 */
package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.server.TSException;

public class TSHandlerException extends TSException {

    public TSHandlerException(String msg) {
        super(msg);
    }

    public TSHandlerException(String key, Object... args) {
        super(key, args);
    }
}
