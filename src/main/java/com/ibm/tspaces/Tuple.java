package com.ibm.tspaces;

import java.io.Serializable;

/**
 * A tuple built from its field values. A Field argument is taken as that field; any other
 * argument becomes an actual field holding that very object.
 */
public class Tuple extends SuperTuple {

    public Tuple() {
    }

    public Tuple(Serializable... values) throws TupleSpaceException {
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Field)
                add((Field) values[i]);
            else
                add(new Field(values[i]));
        }
    }
}
