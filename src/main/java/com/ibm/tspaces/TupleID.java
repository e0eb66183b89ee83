/*
 * Wraps the integer id a server gives a stored tuple, comparing and hashing by that integer alone.
 */
package com.ibm.tspaces;

import java.io.Serializable;

/**
 * The id the server gives a tuple when it stores it.
 */
public class TupleID implements Serializable {

    protected int _uniqueID;

    public TupleID(int uniqueID) {
        _uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return _uniqueID;
    }

    public String getID() {
        return String.valueOf(_uniqueID);
    }

    /**
     * Equal ids hash alike because hashCode returns the same integer, so TupleIDs work as
     * Hashtable keys.
     */
    public boolean equals(Object o) {
        return o instanceof TupleID && ((TupleID) o)._uniqueID == _uniqueID;
    }

    public int hashCode() {
        return _uniqueID;
    }

    public String toString() {
        return "TupleID(" + _uniqueID + ")";
    }
}
