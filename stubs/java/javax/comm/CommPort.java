// Stand-in for javax.comm.CommPort (Java Communications API, served by no registry).
package javax.comm;

public abstract class CommPort {
}
