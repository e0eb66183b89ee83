// Stand-in for javax.comm.CommPortIdentifier (Java Communications API, served by no registry).
// Ports are named by system properties: -Djavax.comm.port.COM1=localhost:9600 makes a serial port
// COM1 whose bytes travel over a TCP connection to that host and port.
package javax.comm;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	static final String PREFIX = "javax.comm.port.";

	private String name;
	private String address;

	private CommPortIdentifier(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public static Enumeration getPortIdentifiers() {
		Vector ports = new Vector();
		for (Enumeration e = System.getProperties().propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(PREFIX))
				ports.addElement(new CommPortIdentifier(key.substring(PREFIX.length()), System.getProperty(key)));
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/** Connects to the TCP address of this port; an unreachable address counts as a port in use. */
	public CommPort open(String appname, int timeout) throws PortInUseException {
		int colon = address.lastIndexOf(':');
		try {
			return new SerialPort(name, new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
		} catch (IOException e) {
			throw new PortInUseException(name + " (" + address + "): " + e.getMessage());
		}
	}
}
