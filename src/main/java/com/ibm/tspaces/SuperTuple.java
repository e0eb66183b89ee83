package com.ibm.tspaces;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of fields, with the id, time stamp and lifetime the server gives it.
 * A template matches a tuple with the same number of fields whose fields match by position.
 */
public abstract class SuperTuple implements Serializable, Cloneable {

    protected Vector _fields = new Vector();
    protected TupleID _tupleID;
    protected long _timeStamp;
    protected long _expire;

    public int numberOfFields() {
        return _fields.size();
    }

    /**
     * The Field objects, in order.
     */
    public Enumeration fields() {
        return _fields.elements();
    }

    public Field getField(int index) throws TupleSpaceException {
        if (index < 0 || index >= _fields.size())
            throw new TupleSpaceException("No field at index " + index + " in " + this);
        return (Field) _fields.elementAt(index);
    }

    /**
     * The first field of that name, or null if there is none.
     */
    public Field getField(String name) throws TupleSpaceException {
        for (int i = 0; i < _fields.size(); i++) {
            Field f = (Field) _fields.elementAt(i);
            if (name.equals(f.getName()))
                return f;
        }
        return null;
    }

    public boolean fieldExists(String name) {
        try {
            return getField(name) != null;
        } catch (TupleSpaceException e) {
            return false;
        }
    }

    public void add(Field f) throws TupleSpaceException {
        _fields.addElement(f);
    }

    /**
     * Appends an actual field holding the value.
     */
    public void add(Serializable value) throws TupleSpaceException {
        add(new Field(value));
    }

    /**
     * Appends a formal field of the type.
     */
    public void add(Class type) throws TupleSpaceException {
        add(new Field(type));
    }

    public void add(String name, Serializable value) throws TupleSpaceException {
        add(new Field(name, value));
    }

    public void setField(int index, Field f) throws TupleSpaceException {
        getField(index);
        _fields.setElementAt(f, index);
    }

    private Field named(String name) throws TupleSpaceException {
        Field f = getField(name);
        if (f == null)
            throw new TupleSpaceException("No field named " + name + " in " + this);
        return f;
    }

    /**
     * Sets the value of the named field, which becomes actual.
     */
    public void setValue(String name, Serializable value) throws TupleSpaceException {
        named(name).setValue(value);
    }

    public void setFormal(String name, boolean formal) throws TupleSpaceException {
        named(name).setFormal(formal);
    }

    /**
     * True if this tuple, taken as a template, matches t.
     */
    public boolean matches(SuperTuple t) {
        if (t == null || t._fields.size() != _fields.size())
            return false;
        for (int i = 0; i < _fields.size(); i++)
            if (!((Field) _fields.elementAt(i)).matches((Field) t._fields.elementAt(i)))
                return false;
        return true;
    }

    /**
     * A bit vector of the special field kinds in the tuple, 0 if none; bit 0: an XMLField.
     */
    public int getFieldType() {
        for (int i = 0; i < _fields.size(); i++)
            if (_fields.elementAt(i) instanceof XMLField)
                return 1;
        return 0;
    }

    /**
     * The shape of the tuple: its field types in order.
     */
    public String structureName() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _fields.size(); i++) {
            Class c = ((Field) _fields.elementAt(i)).getType();
            sb.append(i == 0 ? "" : ",").append(c == null ? "?" : c.getName());
        }
        return sb.toString();
    }

    public TupleID getTupleID() {
        return _tupleID;
    }

    public void setTupleID(TupleID id) {
        _tupleID = id;
    }

    /**
     * The lifetime in ms after the time stamp; 0 or less means it never expires.
     */
    public long getExpire() {
        return _expire;
    }

    public void setExpire(long ms) {
        _expire = ms;
    }

    public boolean isExpired() {
        return _expire > 0 && System.currentTimeMillis() > _timeStamp + _expire;
    }

    public long getTimeStamp() {
        return _timeStamp;
    }

    public void setTimeStamp(long ms) {
        _timeStamp = ms;
    }

    /**
     * A copy with copies of the fields.
     */
    public Object clone() throws CloneNotSupportedException {
        SuperTuple t = (SuperTuple) super.clone();
        t._fields = new Vector(_fields.size());
        for (int i = 0; i < _fields.size(); i++)
            t._fields.addElement(((Field) _fields.elementAt(i)).clone());
        return t;
    }

    public String toString() {
        String name = getClass().getName();
        StringBuffer sb = new StringBuffer(name.substring(name.lastIndexOf('.') + 1)).append("(");
        for (int i = 0; i < _fields.size(); i++)
            sb.append(i == 0 ? " " : ", ").append(_fields.elementAt(i));
        return sb.append(" )").toString();
    }
}
