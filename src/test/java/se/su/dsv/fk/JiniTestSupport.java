package se.su.dsv.fk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.LookupDiscoveryManager;
import net.jini.lookup.ServiceDiscoveryManager;

/**
 * Shared test support for Jini: the lookup service (bin/reggie in a child process, once per JVM)
 * and lookups through one ServiceDiscoveryManager. Runs inside bin/netns like every Jini test.
 */
public class JiniTestSupport {
	private static ServiceDiscoveryManager sdm;
	private static final List children = new ArrayList();

	/** Starts the lookup service once per JVM; returns when it is discoverable. */
	public static synchronized void startLookup() throws Exception {
		if (sdm != null)
			return;
		if (System.getSecurityManager() == null)
			System.setSecurityManager(new java.rmi.RMISecurityManager()); // reggie's proxy comes from its codebase
		Process reggie = start(new String[] { "bin/reggie" }, null, "reggie");
		LookupDiscoveryManager ldm = new LookupDiscoveryManager(new String[] { "" }, null, null);
		long end = System.currentTimeMillis() + 30000;
		while (ldm.getRegistrars().length == 0) {
			if (System.currentTimeMillis() > end || !reggie.isAlive())
				throw new IllegalStateException("lookup service not discovered");
			Thread.sleep(100);
		}
		sdm = new ServiceDiscoveryManager(ldm, null);
	}

	/** A matching service proxy, waiting up to waitMs for one, or null. */
	public static Object lookup(Class type, Entry[] attrs, long waitMs) throws Exception {
		startLookup();
		ServiceItem item = sdm.lookup(new ServiceTemplate(null, new Class[] { type }, attrs), null, waitMs);
		return item == null ? null : item.service;
	}

	/**
	 * Starts a program of this project with bin/run in a JVM of its own (killed at JVM exit);
	 * env adds environment variables (name, value pairs); its output goes to BUILD_DIR/name.out.
	 */
	public static Process startProgram(String name, String[] env, String[] mainAndArgs) throws Exception {
		String[] cmd = new String[mainAndArgs.length + 1];
		cmd[0] = "bin/run";
		System.arraycopy(mainAndArgs, 0, cmd, 1, mainAndArgs.length);
		return start(cmd, env, name);
	}

	private static Process start(String[] cmd, String[] env, String name) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(buildDir(), name + ".out"));
		for (int i = 0; env != null && i < env.length; i += 2)
			pb.environment().put(env[i], env[i + 1]);
		final Process p = pb.start();
		synchronized (children) {
			if (children.isEmpty())
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						synchronized (children) {
							for (int i = 0; i < children.size(); i++)
								((Process) children.get(i)).destroyForcibly();
						}
					}
				});
			children.add(p);
		}
		return p;
	}

	public static File buildDir() {
		String b = System.getenv("BUILD_DIR");
		return new File(b == null ? "target" : b);
	}
}
