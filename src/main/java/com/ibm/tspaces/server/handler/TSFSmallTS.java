package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The default factory at the bottom of every space's chain: all data commands go to TSHSmallTS,
 * which also rejects the commands it does not know.
 */
public class TSFSmallTS extends TSFactory {

    private TSHandler _smallTS = new TSHSmallTS();

    public TSHandler getHandler(String cmd, SuperTuple arg) {
        TSHandler h = (TSHandler) _handlers.get(cmd);
        if (h != null && h.handles(cmd, arg)) {
            return h;
        }
        return _smallTS;
    }

    public Vector getLowerLevelHandlers(String cmd, SuperTuple arg) {
        Vector v = super.getLowerLevelHandlers(cmd, arg);
        v.insertElementAt(_smallTS, 0);
        return v;
    }

    public Enumeration getCommands() {
        Vector v = new Vector(TSHSmallTS._attributeTable.keySet());
        v.addAll(_handlers.keySet());
        return v.elements();
    }
}
