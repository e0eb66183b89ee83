// Stand-in for an EPSON/ELECTROHOME EPS-1024 projector (a device): listens on a TCP port (the far
// end of a javax.comm stand-in serial port), answers each CR-ended command that eps1024 sends with
// the reply its parser reads, keeps power, video mute, source and on-screen display state, and
// prints every command with its reply.
//   bin/run projector.Eps1024Projector [tcp port, default 9600]
package projector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class Eps1024Projector implements Runnable {
	/** Remote key codes that select the sources 0 to 3. */
	protected static final String SOURCE_KEYS = "05 0D 08 09";

	/** Every command received, in order. */
	public Vector commands = new Vector();

	protected ServerSocket server;
	protected boolean on = false;
	protected boolean muted = false;
	protected boolean osd = true;
	protected int source = 2;
	protected String timer = "000";

	public Eps1024Projector(ServerSocket server) {
		this.server = server;
		new Thread(this, "projector").start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9600;
		new Eps1024Projector(new ServerSocket(port));
		System.out.println("EPS-1024 projector stand-in on port " + port);
	}

	/** Accepts connections; each gets a thread of its own. */
	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				new Thread() {
					public void run() {
						serve(s);
					}
				}.start();
			}
		} catch (IOException e) {
		}
	}

	protected void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuffer cmd = new StringBuffer();
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '\r' && c != '\n') {
					cmd.append((char) c);
				} else if (cmd.length() > 0) {
					String reply = answer(cmd.toString());
					System.out.println(cmd + " -> " + reply);
					out.write((reply + "\r").getBytes());
					out.flush();
					cmd.setLength(0);
				}
			}
			s.close();
		} catch (IOException e) {
		}
	}

	protected synchronized String answer(String cmd) {
		commands.addElement(cmd);
		if (cmd.equals("!P@G") || cmd.equals("!P@Q"))
			return "!P@S";
		if (cmd.equals("!PST"))
			return "!PST" + (on ? "10" : "00") + (on && muted ? "1" : "0");
		if (cmd.equals("!PFV"))
			return "!PFV" + source + "00";
		if (cmd.equals("!PON") || cmd.equals("!POF")) {
			osd = cmd.equals("!PON");
			return "!P@S";
		}
		if (cmd.equals("!POS"))
			return osd ? "!PON" : "!POF";
		if (cmd.equals("!PLM"))
			return "!PLM010";
		if (cmd.equals("!PCKTIM"))
			return "!PCK" + timer;
		if (cmd.startsWith("!PCK") && cmd.length() == 7) {
			timer = cmd.substring(4);
			return "!P@S";
		}
		if (cmd.startsWith("!PRM") && cmd.length() == 6) {
			String key = cmd.substring(4);
			int src = SOURCE_KEYS.indexOf(key);
			if (key.equals("01")) {
				on = true;
				return "!P@S";
			}
			if (key.equals("02")) {
				on = false;
				muted = false;
				return "!P@S";
			}
			if (key.equals("2A") && on) {
				muted = !muted;
				return "!P@S";
			}
			if (src >= 0 && src % 3 == 0) {
				source = src / 3;
				return "!P@S";
			}
		}
		return "!PNG";
	}
}
