// Stand-in for javax.comm.PortInUseException (Java Communications API, served by no registry).
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String msg) {
		super(msg);
	}
}
