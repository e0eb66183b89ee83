/*
 * Stand-in for java.security.acl.Permission, which JDK 14 removed. Compiled as a patch of java.base.
 */
package java.security.acl;

public interface Permission {
}
