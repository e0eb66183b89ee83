package com.ibm.tspaces;

/**
 * Receives the responses and events of a registered command.
 */
public interface Callback {

    /**
     * @param eventName   the command or event name, e.g. "Write"
     * @param tsName      the space name
     * @param seqNumber   the sequence number of the registration
     * @param tuple       the event or response tuple
     * @param isException true if the response status was "Exception"
     */
    public boolean call(String eventName, String tsName, int seqNumber, SuperTuple tuple, boolean isException);
}
