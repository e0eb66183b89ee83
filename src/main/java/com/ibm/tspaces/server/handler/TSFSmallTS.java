package com.ibm.tspaces.server.handler;

import com.ibm.tspaces.SuperTuple;

import java.util.Enumeration;

/**
 * The default factory at the bottom of every space's chain: all data commands go to TSHSmallTS,
 * which also rejects the commands it does not know.
 */
public class TSFSmallTS extends TSFactory {

    private TSHandler _smallTS = new TSHSmallTS();

    public TSFSmallTS() {
        super();
    }

    public TSHandler getHandler(String cmd, SuperTuple arg) {
        TSHandler h = (TSHandler) _handlers.get(cmd);
        if (h != null && h.handles(cmd, arg)) {
            return h;
        }
        return _smallTS;
    }

    public java.util.Vector getLowerLevelHandlers(String cmd, SuperTuple arg) {
        java.util.Vector v = new java.util.Vector();
        v.addElement(_smallTS);
        TSHandler h = (TSHandler) _handlers.get(cmd);
        if (h != null && h.handles(cmd, arg)) {
            v.addElement(h);
        }
        return v;
    }

    public Enumeration getCommands() {
        java.util.Vector v = new java.util.Vector();
        for (Enumeration e = TSHSmallTS._attributeTable.keys(); e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        for (Enumeration e = _handlers.keys(); e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        return v.elements();
    }
}
