/*
 * Stand-in for java.security.acl.NotOwnerException, which JDK 14 removed. Compiled as a patch of java.base.
 */
package java.security.acl;

public class NotOwnerException extends Exception {
    public NotOwnerException() {
    }
}
