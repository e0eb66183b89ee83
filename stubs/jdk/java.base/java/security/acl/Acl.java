/*
 * Stand-in for java.security.acl.Acl, which JDK 14 removed. Compiled as a patch of java.base.
 * Only the members this project calls.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl {
    boolean addEntry(Principal caller, AclEntry entry) throws NotOwnerException;

    Enumeration<AclEntry> entries();

    boolean checkPermission(Principal principal, Permission permission);
}
