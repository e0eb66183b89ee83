/*
 * Stand-in for java.security.acl.AclEntry, which JDK 14 removed. Compiled as a patch of java.base.
 * Only the members this project calls.
 */
package java.security.acl;

import java.security.Principal;

public interface AclEntry extends Cloneable {
    Principal getPrincipal();

    boolean checkPermission(Permission permission);
}
