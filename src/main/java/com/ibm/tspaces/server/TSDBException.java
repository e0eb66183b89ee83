/*
 * A TSException subtype that can only be built from a plain message.
 */
package com.ibm.tspaces.server;

public class TSDBException extends TSException {

    public TSDBException(String msg) {
        super(msg);
    }
}
