package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The ACL of a space: an owner and positive entries for users. It travels in tuples.
 */
public class TsAcl implements Acl, Serializable {

    private String _name;
    private Principal _owner;
    private Vector _entries = new Vector();

    public TsAcl(String name, Principal owner) {
        _name = name;
        _owner = owner;
    }

    /** Only the owner may add entries. */
    public boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException {
        if (_owner == null ? caller != null : !_owner.equals(caller)) {
            throw new NotOwnerException();
        }
        _entries.addElement(entry);
        return true;
    }

    public Enumeration<AclEntry> entries() {
        return _entries.elements();
    }

    /**
     * True if an entry for the principal or for all users grants the permission.
     */
    public boolean checkPermission(Principal p, Permission perm) {
        for (int i = 0; i < _entries.size(); i++) {
            AclEntry e = (AclEntry) _entries.elementAt(i);
            if (applies(e.getPrincipal(), p) && e.checkPermission(perm)) {
                return true;
            }
        }
        return false;
    }

    private static boolean applies(Principal ep, Principal p) {
        String name = ep.getName();
        return name.equals(TsAclDBase.ALL_USERS) || (p != null && name.equals(p.getName()));
    }

    public String debug() {
        return "ACL " + _name + " owner=" + _owner + " " + _entries;
    }

    public String toString() {
        return debug();
    }
}
