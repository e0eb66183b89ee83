// Stand-in for javax.comm.SerialPortEventListener (Java Communications API, served by no registry).
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent ev);
}
