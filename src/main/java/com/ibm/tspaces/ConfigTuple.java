/*
 * Keeps options of a space or index as named fields of a Tuple: setOption overwrites the first
 * field with that name or appends one, and the typed getters read it back, returning the default
 * when the field is missing or its value has another type.
 */
package com.ibm.tspaces;

import java.io.Serializable;

/**
 * Options of a space or an index, kept as named fields (name = option key).
 */
public class ConfigTuple extends Tuple {

    protected String _name;

    public ConfigTuple() {
    }

    public ConfigTuple(String name) {
        _name = name;
    }

    public void setOption(String key, Serializable value) {
        try {
            if (fieldExists(key))
                setValue(key, value);
            else
                add(key, value);
        } catch (TupleSpaceException e) {
            Debug.out(0, e);
        }
    }

    private Object option(String key) {
        try {
            Field f = getField(key);
            return f == null ? null : f.getValue();
        } catch (TupleSpaceException e) {
            return null;
        }
    }

    public String getOptionString(String key, String dflt) {
        Object v = option(key);
        // A value of another type, such as a Boolean asked for here, yields dflt rather than being
        // converted.
        return v instanceof String ? (String) v : dflt;
    }

    public boolean getOptionBoolean(String key, boolean dflt) {
        Object v = option(key);
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : dflt;
    }

    public String toString() {
        return (_name == null ? "" : _name + " ") + super.toString();
    }
}
