/*
 * Passes a plain message, or a key with details, on to TSException.
 */
package com.ibm.tspaces.server;

public class CheckpointException extends TSException {

    public CheckpointException(String msg) {
        super(msg);
    }

    public CheckpointException(String key, Object... args) {
        super(key, args);
    }
}
