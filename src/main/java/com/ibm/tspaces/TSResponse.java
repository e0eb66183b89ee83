package com.ibm.tspaces;

import java.security.Principal;
import java.util.Vector;

/**
 * The path on which the server answers one client connection.
 */
public interface TSResponse {

    /**
     * Sends (status, sequenceNumber, value) to the client; false if it could not be sent.
     */
    public boolean sendResponse(String status, Integer sequenceNumber, SuperTuple value);

    public Principal getUserPrincipal();

    /**
     * The client ids (Strings) served over this connection.
     */
    public Vector getTSpaceClients();
}
