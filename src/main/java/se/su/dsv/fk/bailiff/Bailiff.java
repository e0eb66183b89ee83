package se.su.dsv.fk.bailiff;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.lookup.JoinManager;
import net.jini.lookup.ServiceIDListener;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import se.su.dsv.fk.util.CmdlnOption;
import se.su.dsv.fk.util.Commandline;
import se.su.dsv.fk.util.Logger;

/**
 * A host that agents migrate to: a migrated object's method runs on a thread of its own in
 * this JVM.
 */
public class Bailiff extends UnicastRemoteObject implements BailiffInterface {
	protected boolean debug = false;
	protected Logger log = null;
	protected String myName = null;
	protected JoinManager bfJm;

	public Bailiff(String room, boolean debug, Logger log) throws RemoteException, IOException {
		this.debug = debug;
		this.log = log;
		myName = InetAddress.getLocalHost().getHostName().toLowerCase();
		Entry[] attrs = { new Name("Bailiff"), new Location(myName, room, null) };
		// The listener (an inner object) keeps this service reachable while the JoinManager runs.
		bfJm = new JoinManager(toStub(this), attrs, new ServiceIDListener() {
			public void serviceIDNotify(ServiceID id) {
				if (Bailiff.this.debug)
					Bailiff.this.log.entry("Service ID: " + id);
			}
		}, null, null);
	}

	public String ping() throws RemoteException {
		return "Bailiff on " + myName + " is alive.";
	}

	public String getProperty(String key) throws RemoteException {
		return System.getProperty(key);
	}

	public void migrate(final Object o, String methodName, final Object[] params)
			throws RemoteException, NoSuchMethodException {
		final Object[] args = (params == null) ? new Object[0] : params;
		Method[] ms = o.getClass().getMethods();
		Method found = null;
		for (int i = 0; i < ms.length && found == null; i++) {
			if (ms[i].getName().equals(methodName) && fits(ms[i].getParameterTypes(), args))
				found = ms[i];
		}
		if (found == null)
			throw new NoSuchMethodException(o.getClass().getName() + "." + methodName);
		if (debug)
			log.entry("migrate: running " + found);
		final Method m = found;
		new Thread() {
			public void run() {
				try {
					m.invoke(o, args);
				} catch (Exception e) {
					log.entry(e);
				}
			}
		}.start();
	}

	protected static boolean fits(Class[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			Class t = types[i];
			if (t.isPrimitive()) // the wrapper class, from an element of a primitive array
				t = Array.get(Array.newInstance(t, 1), 0).getClass();
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i]))
				return false;
		}
		return true;
	}

	public static void main(String args[]) throws IOException {
		String room = "anywhere";
		CmdlnOption rm = new CmdlnOption("-room", 6);
		CmdlnOption db = new CmdlnOption("-debug");
		CmdlnOption log = new CmdlnOption("-log", 2);
		CmdlnOption help = new CmdlnOption("-help");

		CmdlnOption[] cmdln = { rm, db, log, help };
		if (null == Commandline.parseArgs(System.out, args, cmdln)) {
			System.exit(1);
		}
		if (help.getIsSet()) {
			System.out.println("Usage: [-room room][-debug][-log [logfile]]");
			System.out.println("Where room is the location of the bailiff (default = '" + room + "').");
			System.out.println("      -debug turns on debugging information.");
			System.out.println("      -log turns on logging.");
			System.exit(0);
		}
		Logger theLogger;
		if (log.getIsSet()) {
			if (null != log.getValue())
				theLogger = new Logger(log.getValue(), true);
			else
				theLogger = new Logger(".", "Bailiff");
		} else {
			theLogger = new Logger();
		}
		if (rm.getIsSet())
			room = rm.getValue().toLowerCase();

		// Agents bring their classes with them: load them from the codebase they name.
		System.setProperty("java.rmi.server.useCodebaseOnly", "false");
		System.setSecurityManager(new RMISecurityManager());
		if (db.getIsSet())
			theLogger.entry("Starting new Bailiff (room = " + room + ")");
		new Bailiff(room, db.getIsSet(), theLogger);
	}
}
