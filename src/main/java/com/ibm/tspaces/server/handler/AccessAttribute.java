package com.ibm.tspaces.server.handler;

import java.io.Serializable;

/**
 * An access attribute a handler assigns to a command. Its name is also the name of the ACL
 * permission that grants it.
 */
public class AccessAttribute implements Serializable {

    public static final AccessAttribute _READ_ATTRIBUTE = new AccessAttribute("Read");
    public static final AccessAttribute _WRITE_ATTRIBUTE = new AccessAttribute("Write");
    public static final AccessAttribute _ADMIN_ATTRIBUTE = new AccessAttribute("Admin");
    public static final AccessAttribute _CREATE_ATTRIBUTE = new AccessAttribute("Create");

    private String _attribute;

    public AccessAttribute(String attribute) {
        _attribute = attribute;
    }

    public String attribute() {
        return _attribute;
    }
}
