/*
 * Builds the access-control objects from package-private serializable classes behind the
 * java.security.acl interfaces, so they can travel in tuples. Principals and permissions are
 * compared by name, and an entry grants a permission by scanning its array for an equal one.
 * createAcl hands the owner to a TsAcl, which then accepts entries only from that owner.
 */
package com.ibm.tspaces.ac;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;

/**
 * Makes the principals, permissions, ACL entries and ACLs of the access control.
 */
public class AclFactory {

    /** The permissions every space knows. */
    public interface DefaultPermissions {
        /**
         * Created once, when the interface is first used; since permissions compare by name,
         * createPermission("Read") made anywhere still equals P_READ.
         */
        Permission P_READ = createPermission("Read");
        Permission P_WRITE = createPermission("Write");
        Permission P_ADMIN = createPermission("Admin");
        Permission[] P_RW = { P_READ, P_WRITE };
    }

    public static Acl createAcl(String name, Principal owner) {
        return new TsAcl(name, owner);
    }

    public static AclEntry createAclEntry(Principal p, Permission[] perms) {
        return new Entry(p, perms);
    }

    /** A permission named after a command or an access attribute. */
    public static Permission createPermission(String name) {
        return new Perm(name);
    }

    public static Principal createPrincipal(String name) {
        return new User(name);
    }

    /** A user; equal by name. */
    static class User implements Principal, Serializable {
        String name;

        User(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Any Principal with the same name is equal, whatever its class; a User with a null name
         * throws NullPointerException here.
         */
        public boolean equals(Object o) {
            return (o instanceof Principal) && name.equals(((Principal) o).getName());
        }

        public int hashCode() {
            return name.hashCode();
        }

        public String toString() {
            return name;
        }
    }

    static class Perm implements Permission, Serializable {
        String name;

        Perm(String name) {
            this.name = name;
        }

        public boolean equals(Object o) {
            // Only another Perm can be equal, so a permission of a different class never matches
            // an entry.
            return (o instanceof Perm) && name.equals(((Perm) o).name);
        }

        public int hashCode() {
            return name.hashCode();
        }

        public String toString() {
            return name;
        }
    }

    /** A positive entry: the principal is granted these permissions. */
    static class Entry implements AclEntry, Serializable {
        Principal principal;
        Permission[] perms;

        Entry(Principal principal, Permission[] perms) {
            this.principal = principal;
            this.perms = perms;
        }

        public Principal getPrincipal() {
            return principal;
        }

        /**
         * A linear scan; an empty array grants nothing.
         */
        public boolean checkPermission(Permission permission) {
            for (int i = 0; i < perms.length; i++) {
                if (perms[i].equals(permission)) {
                    return true;
                }
            }
            return false;
        }

        public String toString() {
            // For user alice with Read and Write this yields alice=Read,Write.
            StringBuffer sb = new StringBuffer(principal + "=");
            for (int i = 0; i < perms.length; i++) {
                sb.append(i == 0 ? "" : ",").append(perms[i]);
            }
            return sb.toString();
        }
    }
}
