/*
 * Starts a proxy between a Shadow service and remote clients. main parses the command line, builds
 * a Logger and the Shadow URL, installs an RMI security manager and constructs the proxy. The
 * constructor opens the Shadow API for the user, then creates a scanner and a gateway that both
 * receive this object and the same API handle. The gateway reads user, logger and debug flag back
 * through the getters, so those fields must be set before it is built.
 */
package se.su.dsv.fk.shadowproxy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RMISecurityManager;

import se.su.dsv.fk.util.CmdlnOption;
import se.su.dsv.fk.util.Commandline;
import se.su.dsv.fk.util.Logger;
import se.su.dsv.martinj.shadowapi.ShadowAPIInterface;

public class ShadowProxy {

  protected boolean debug = false;
  protected Logger log = null;
  protected String user = null;
  protected ShadowAPIInterface shadow = null;
  protected ShadowProxyScanner scanner = null;
  protected ShadowProxyGateway gateway = null;

  public ShadowProxy(boolean debug, Logger log, String user, URL shadowURL)
    throws IOException, ClassNotFoundException {
    // debug is still false at this point, so this simply copies the argument.
    if (!this.debug)
      this.debug = debug;
    // A null logger is replaced with a default Logger, so later log.entry calls always have a
    // target.
    this.log = (log == null ? new Logger() : log);
    this.user = user;
    shadow = new se.su.dsv.martinj.shadowapi.ShadowAPI(user, shadowURL);

    scanner = new ShadowProxyScanner(this, shadow);
    gateway = new ShadowProxyGateway(this, shadow);

    if (debug)
      this.log.entry("\n***** STARTING *****\n");
  }

  public String getUser() {return user;}
  public Logger getLogger() {return log;}
  public boolean getDebugOption() {return debug;}

  public static void main(String [] argv)
    throws ClassNotFoundException, IOException {

    boolean debug = false;
    // Defaults to the login name from the system property; a -user option overrides it.
    String user = System.getProperty("user.name");
    String logfile = null;
    Logger log = null;
    URL shadowURL = null;

    CmdlnOption helpOpt = new CmdlnOption("-help");
    CmdlnOption debugOpt = new CmdlnOption("-debug");
    CmdlnOption userOpt = new CmdlnOption("-user", 6);
    CmdlnOption logOpt = new CmdlnOption("-log", 2);
    CmdlnOption shadowOpt = new CmdlnOption("-url", 7);

    CmdlnOption [] opts = {helpOpt, debugOpt, userOpt, shadowOpt, logOpt};

    // A null result from parseArgs ends the program with status 1.
    if (Commandline.parseArgs(System.out, argv, opts) == null) {
      System.exit(1);
    }
    if (helpOpt.getIsSet()) {
      System.out.println(
			 "Usage: [-user user][-debug][-log [logfile]] -url shadowURL");
      System.out.println(" where user is the name of user " +
			 (user == null ? "(no default"
			  : "(default = '" + user + "')."));
      System.out.println("       -debug turns on debugging mode.");
      System.out.println("       -log turns on logging to optional logfile.");
      System.out.println("       shadowURL is the URL of the Shadow to connecto to.");
      System.exit(0);
    }
    debug = debugOpt.getIsSet();
    // With -log and no value, the Logger is built from "." and "ShadowProxy"; with a value, from
    // that file name; without -log, a default Logger is used.
    if (logOpt.getIsSet())
      if ((logfile = logOpt.getValue()) == null)
	log = new Logger(".", "ShadowProxy");
      else
	log = new Logger(logfile, true);
    else
      log = new Logger();
    if (userOpt.getIsSet()) {
      user = userOpt.getValue();
    }
    if (debug && user == null)
      log.entry("ShadowProxy.main: warning, user is null.");

    try {
      // A malformed -url value prints the stack trace and exits with status 1.
      shadowURL = new URL(shadowOpt.getValue());
    }
    catch(MalformedURLException ex) {
      ex.printStackTrace();
      System.exit(1);
    }

    // The security manager is installed before the proxy is built, because its gateway is exported
    // over RMI and joins the lookup service.
    System.setSecurityManager(new RMISecurityManager());
    // The new instance is not stored; main ends once construction completes.
    new ShadowProxy(debug, log, user, shadowURL);
  }
}
