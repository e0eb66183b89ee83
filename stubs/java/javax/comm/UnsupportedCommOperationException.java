// Stand-in for javax.comm.UnsupportedCommOperationException (Java Communications API, served by no registry).
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
}
