// Stand-in for javax.comm.SerialPortEvent (Java Communications API, served by no registry).
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	public static final int DATA_AVAILABLE = 1;

	private int eventType;

	public SerialPortEvent(SerialPort src, int eventType) {
		super(src);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
