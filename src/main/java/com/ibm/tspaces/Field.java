package com.ibm.tspaces;

import java.io.Serializable;

/**
 * One field of a tuple: an optional name, a type and a value. A formal field has no value and
 * matches any value whose type is assignable to its type; an actual field matches an equal value.
 */
public class Field implements Serializable, Cloneable {

    protected String _name;
    protected Class _type;
    protected Serializable _value;
    protected boolean _formal;

    /**
     * An actual field whose type is the value's class.
     */
    public Field(Serializable value) {
        this(null, value == null ? Serializable.class : value.getClass(), value);
    }

    /**
     * A formal field of the given type.
     */
    public Field(Class type) {
        this((String) null, type);
    }

    /**
     * An actual field with an explicit type; the value may be null.
     */
    public Field(Class type, Serializable value) {
        this(null, type, value);
    }

    public Field(String name, Class type) {
        _name = name;
        _type = type;
        _formal = true;
    }

    public Field(String name, Serializable value) {
        this(name, value == null ? Serializable.class : value.getClass(), value);
    }

    public Field(String name, Class type, Serializable value) {
        _name = name;
        _type = type;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public Class getType() {
        return _type;
    }

    public Serializable getValue() {
        return _value;
    }

    /**
     * Sets the value; the field becomes actual.
     */
    public void setValue(Serializable value) {
        _value = value;
        _formal = false;
    }

    /**
     * Makes the field formal (dropping its value) or actual.
     */
    void setFormal(boolean formal) {
        _formal = formal;
        if (formal)
            _value = null;
    }

    public boolean isFormal() {
        return _formal;
    }

    /**
     * This field taken as a template field matches f.
     */
    boolean matches(Field f) {
        if (_formal)
            return f._type != null && _type.isAssignableFrom(f._type);
        if (f._formal)
            return false;
        return _value == null ? f._value == null : _value.equals(f._value);
    }

    /**
     * A copy; a tuple value is copied too, other values are shared.
     */
    public Object clone() throws CloneNotSupportedException {
        Field f = (Field) super.clone();
        if (_value instanceof SuperTuple)
            f._value = (Serializable) ((SuperTuple) _value).clone();
        return f;
    }

    public String toString() {
        String s = (_name == null ? "" : _name + ":") + (_type == null ? "?" : _type.getName());
        return _formal ? s + "=?" : s + "=" + _value;
    }
}
