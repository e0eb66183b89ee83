package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.server.TSException;

public class TSHandlerException extends TSException {

    public TSHandlerException(String msg) {
        super(msg);
    }
}
