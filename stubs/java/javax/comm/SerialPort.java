// Stand-in for javax.comm.SerialPort (Java Communications API, served by no registry): the bytes
// go over a TCP connection (see CommPortIdentifier); a reader thread raises DATA_AVAILABLE.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort implements Runnable {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;
	public static final int FLOWCONTROL_NONE = 0;

	private String name;
	private Socket socket;
	private PushbackInputStream in;
	private SerialPortEventListener listener;
	private Thread reader;

	SerialPort(String name, Socket socket) throws IOException {
		this.name = name;
		this.socket = socket;
		in = new PushbackInputStream(socket.getInputStream());
	}

	public InputStream getInputStream() throws IOException {
		return in;
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
	}

	public synchronized void notifyOnDataAvailable(boolean enable) {
		if (enable && reader == null) {
			reader = new Thread(this, "SerialPort " + name);
			reader.setDaemon(true);
			reader.start();
		}
	}

	/** Waits for each byte that arrives and tells the listener, on this thread, that data is there. */
	public void run() {
		try {
			int b;
			while ((b = in.read()) >= 0) {
				in.unread(b);
				listener.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
			}
		} catch (IOException e) {
		}
	}

	/** The link has no line settings: any values are taken. */
	public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
