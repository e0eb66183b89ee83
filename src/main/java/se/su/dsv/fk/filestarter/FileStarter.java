package se.su.dsv.fk.filestarter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

import se.su.dsv.fk.putfile.PutFileInterface;
import se.su.dsv.fk.util.CmdlnOption;
import se.su.dsv.fk.util.Commandline;
import se.su.dsv.fk.util.Logger;

/*
 *  Jini service that saves the files put to it in a directory of its own
 *  and starts them with the desktop's file opener.
 */
public class FileStarter extends UnicastRemoteObject implements PutFileInterface {

  protected static final String OPENER = "xdg-open";

  protected boolean debug = false;
  protected Logger log = null;
  protected String user;
  protected String myhost;
  protected File dir;
  protected JoinManager myJoinManager;
  protected int started = 0;

  public FileStarter (String user, String room, File dir, boolean debug, Logger log)
    throws RemoteException, IOException {
    this.user = user;
    this.dir = dir;
    this.debug = debug;
    this.log = log;
    dir.mkdirs ();
    myhost = (InetAddress.getLocalHost()).getHostName().toLowerCase();
    Entry[] attrs = { new Name ("FileStarter"), new Location (myhost, room, user) };
    // The listener (an inner object) keeps this service reachable while the JoinManager runs.
    myJoinManager = new JoinManager (toStub (this), attrs, new ServiceIDListener () {
        public void serviceIDNotify (ServiceID id) {
          if (FileStarter.this.debug)
            FileStarter.this.log.entry ("Service ID: " + id);
        }
      }, null, null);
  }

  /** Starts a local file with the file opener and returns the opener's exit status. */
  public int startLocalFile (String relpath) throws RemoteException, IOException {
    if (debug) log.entry ("startLocalFile: " + relpath);
    Process p = new ProcessBuilder (OPENER, relpath).inheritIO ().start ();
    try {
      int status = p.waitFor ();
      if (status == 0) started++;
      return status;
    } catch (InterruptedException e) {
      throw new IOException ("interrupted while starting " + relpath);
    }
  }

  /** Saves the bytes under this starter's directory, starts them when start is set, returns the saved path. */
  public String startRemoteFile (String relpath, byte[] file, boolean start)
    throws RemoteException, IOException {
    File f = new File (dir, new File (relpath).getName ());
    FileOutputStream out = new FileOutputStream (f);
    out.write (file);
    out.close ();
    log.entry ("Saved " + file.length + " bytes to " + f);
    if (start) startLocalFile (f.getPath ());
    return f.getPath ();
  }

  public void putFile (String path, byte[] contents) throws RemoteException, IOException {
    startRemoteFile (path, contents, true);
  }

  public Object putFile (String user, String fileName, byte[] contents)
    throws RemoteException, IOException {
    String saved = startRemoteFile (fileName, contents, true);
    return "Started " + fileName + " for " + user + " on " + myhost + " (" + saved + ").";
  }

  public Object clickedOnce (String user) throws RemoteException, IOException {
    if ("SHUTDOWN".equals (user)) {
      log.entry ("Shutting down on request.");
      myJoinManager.terminate ();
      new Thread () {
        public void run () {
          try { Thread.sleep (500); } catch (InterruptedException e) {}
          System.exit (0);
        }
      }.start ();
      return "FileStarter on " + myhost + " is shutting down.";
    }
    return "FileStarter of " + this.user + " on " + myhost + ": " + started
      + " file(s) started from " + dir + ".";
  }

  public static void main (String argv[]) throws IOException {
    String user = System.getProperty ("user.name");
    String room = "anywhere";

    CmdlnOption helpflag  = new CmdlnOption ("-help");
    CmdlnOption debugflag = new CmdlnOption ("-debug");
    CmdlnOption userflag  = new CmdlnOption ("-user", 6);
    CmdlnOption roomflag  = new CmdlnOption ("-room", 6);
    CmdlnOption logflag   = new CmdlnOption ("-log", 2);
    CmdlnOption[] cmdlnopts = { helpflag, debugflag, userflag, roomflag, logflag };

    if (Commandline.parseArgs (System.out, argv, cmdlnopts) == null) {
      System.exit (1);
    } else if (helpflag.getIsSet ()) {
      System.out.println ("Usage: [-user user][-room room][-debug][-log [file]]");
      System.out.println ("where user is the owner of the files, default ='"+user+"'.");
      System.out.println ("      room is the name of a room, default ='"+room+"'.");
      System.out.println ("      -debug turns on debugging");
      System.out.println ("      -log logs output to the optional file");
      System.exit (0);
    }
    if (userflag.getIsSet ())  user = userflag.getValue ();
    if (roomflag.getIsSet ())  room = roomflag.getValue ().toLowerCase ();

    Logger logWriter;
    if (logflag.getIsSet ()) {
      if (logflag.getValue () != null)
        logWriter = new Logger (logflag.getValue (), true);
      else
        logWriter = new Logger (".", "FileStarter");
    } else {
      logWriter = new Logger ();
    }

    File dir = new File (System.getProperty ("java.io.tmpdir"), "FileStarter-" + user);
    logWriter.entry ("Starting with: user = "+user+", room = "+room+", directory = "+dir
      +", logfile = "+logWriter.getCurrentLogFile());
    System.setSecurityManager (new RMISecurityManager ());
    new FileStarter (user, room, dir, debugflag.getIsSet (), logWriter);
  }
}
