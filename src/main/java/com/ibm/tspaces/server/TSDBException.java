package com.ibm.tspaces.server;

public class TSDBException extends TSException {

    public TSDBException(String msg) {
        super(msg);
    }

    public TSDBException(String key, Object... args) {
        super(key, args);
    }
}
