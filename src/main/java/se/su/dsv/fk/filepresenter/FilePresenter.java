/*
 * Publishes itself as a Jini service that receives a file, passes it on to a file service on a
 * chosen host, and turns on the projector in a named room. The constructor registers through a
 * JoinManager and waits for a service ID. It then builds two lookup templates and tries a first
 * lookup. putFile retries both jobs for about five seconds. On each pass, acquireServices fills
 * whichever proxy field is null. A proxy that fails is set to null and its ID blacklisted, so the
 * next lookup skips it and picks another match.
 */
package se.su.dsv.fk.filepresenter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.JoinManager;
import net.jini.lookup.ServiceIDListener;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import se.su.dsv.fk.projcontrol.ProjControllableRemote;
import se.su.dsv.fk.putfile.PutFileInterface;
import se.su.dsv.fk.util.CmdlnOption;
import se.su.dsv.fk.util.Commandline;
import se.su.dsv.fk.util.Logger;
import se.su.dsv.fk.util.TimedBlackList;

/*
 *  Jini service that passes files on to a file starter service and
 *  turns on the projector in its room.
 *
 */

public class FilePresenter extends UnicastRemoteObject implements PutFileInterface {

  protected static boolean debug = false;
  /**
   * Prints only when the static debug flag is set; main sets that flag before any instance exists.
   */
  protected static void diagln (Object s) {
    if (debug) System.out.println (s);
  }


  protected Logger log = null;

  /**
   * Lowercased name of the projecting computer; it is the host both lookup templates match on, and
   * it appears in every status string.
   */
  protected String wantedHost = null;

  protected JoinManager myJoinManager;

  protected IDListener myIDListener = null;
  /**
   * Receives the ID that the JoinManager assigns; the constructor polls getServiceID until it is
   * non-null, and acquireService compares matches against it.
   */
  private class IDListener implements ServiceIDListener {
    protected ServiceID sid = null;
    public IDListener () {}
    public void serviceIDNotify (ServiceID id) { sid = id; }
    public ServiceID getServiceID () { return sid; }
  }

  protected Entry[] myAttributes;

  /**
   * A null proxy means not found yet or dropped after a failure; the matching ID field is kept so
   * the failed service can be blacklisted.
   */
  protected ProjControllableRemote projService = null;
  protected ServiceID projServiceID = null;

  protected PutFileInterface putfileService = null;
  protected ServiceID putfileServiceID = null;

  /**
   * Built once in the constructor after the service ID arrives; acquireServices must not run
   * before both exist.
   */
  protected ServiceTemplate putfileTemplate = null;
  protected ServiceTemplate projTemplate = null;

  protected TimedBlackList blackList = null;


  public FilePresenter(
      String room, String hostname, Logger logWriter
    ) throws
          RemoteException, 
          UnknownHostException,
          java.lang.ClassNotFoundException,
          java.io.IOException {

    if (logWriter == null) {
      log = new Logger ();
    } else {
      log = logWriter;
    }


    // Blacklist of services which have failed to respond.
    // Time-to-live five minutes.
    //
    blackList = new TimedBlackList ();
    blackList.setExpiration (5*60*1000L);

    // Used as the default for wantedHost and as the location this service registers under.
    String myhost = (InetAddress.getLocalHost()).getHostName().toLowerCase();
    if (hostname != null) {
      wantedHost = hostname.toLowerCase();
    } else {
      wantedHost = myhost;
    }

    //
    // Meta-information used when we register.
    //
    myAttributes = new Entry[3];
    myAttributes[0] = new Name ("FilePresenter");
    // Jini Location takes (floor, building, room), so the host goes in floor and the lowercased
    // room in building; the templates below match on those same fields.
    myAttributes[1] = new Location (myhost, room.toLowerCase(), null);
    // For room "r1", wanted host "pc" and local host "srv", the name becomes
    // "FilePresenter:r1(pc)@srv".
    myAttributes[2] = new FilePresenterServiceType (
        new StringBuffer ()
            .append ("FilePresenter").append (":")
            .append (room).append ("(").append(wantedHost).append (")")
            .append ("@").append (myhost)
            .toString (),
        new StringBuffer ()
          .append ("File presentation service in room ").append (room)
          .append (" for host ").append (wantedHost).append (" running on ")
          .append (myhost).append (".")
          .toString ()
        );


    //
    ///// We register the service.
    //
    myIDListener = new IDListener ();
    // Registers the remote stub with the default discovery and lease handling (both managers
    // null), reporting the assigned ID to myIDListener.
    myJoinManager = new JoinManager (
        java.rmi.server.RemoteObject.toStub (this), myAttributes, myIDListener, null, null
      );

    long t0 = System.currentTimeMillis();

    // Polls every 10 s; if no ID has arrived after 30 min (1,800,000 ms), it leaves the join and
    // ends the process with status 0.
    while (
        (myIDListener.getServiceID ()) == null
    ) {
      if (30*60*1000 < System.currentTimeMillis() - t0) {
        log.entry ("Timed out while waiting for service ID.");
        myJoinManager.terminate();
        System.exit (0);
      } else {
        try { Thread.sleep (10*1000); } catch (InterruptedException ugh) {}
      }
    }



    // In a template, null fields and null entry fields act as wildcards, so this matches any file
    // service whose Location floor is wantedHost, whatever its room.
    putfileTemplate = new ServiceTemplate (
        null,
        new Class[] {Class.forName (
          "se.su.dsv.fk.putfile.PutFileInterface"
          )},
        new Entry[] {new Location (wantedHost, null, null)}
      );

    // Here both floor and building must match, so only a projector on wantedHost in this room
    // qualifies; room is not lowercased here, unlike in myAttributes.
    projTemplate = new ServiceTemplate (
        null,
        new Class[] {Class.forName (
          "se.su.dsv.fk.projcontrol.ProjControllableRemote"
          )},
        new Entry[] {new Location (wantedHost, room, null)}
      );

    acquireServices ();

    log.entry ("Constructor complete.");
  }


  /**
   * Asks each lookup service in the join set for up to 10 matches and returns the first one that
   * is neither this service nor blacklisted. A RemoteException from one registrar is skipped so
   * the next one is tried. It returns null when the join set is empty or nothing qualifies.
   * Skipping its own ID matters because this class is itself a PutFileInterface and can match the
   * file template when wantedHost is the local host.
   */
  protected ServiceItem acquireService (ServiceTemplate template) {

    ServiceRegistrar[] svcregs = myJoinManager.getJoinSet();

    if (0 < svcregs.length) {

      ServiceMatches sm;

      for (int i = 0; i < svcregs.length; i++) {
        try {
          sm = svcregs[i].lookup (template, 10);
          for (int j = 0; j < sm.items.length; j++) {
            if (
                !sm.items[j].serviceID.equals (myIDListener.getServiceID())
                  &&
                !blackList.containsKey (sm.items[j].serviceID)
            ) {
              return sm.items[j];
            }
          }
        } catch (java.rmi.RemoteException e) {
          if (debug) log.entry (e);
        }
      }
    }
    return null;
  }






  /**
   * Looks up only the slots that are still null, so a working proxy is kept across calls; a failed
   * lookup leaves the field null, since instanceof is false for null.
   */
  protected void acquireServices () {
    ServiceItem item;

    if (putfileService == null) {
      item = acquireService (putfileTemplate);
      Object o = (item == null) ? null : item.service;
      if (o instanceof PutFileInterface) {
        putfileService = (PutFileInterface) o;
        putfileServiceID = item.serviceID;
        log.entry ("acquireServices(): putfileServiceID = "+putfileServiceID);
      }
    }

    if (projService == null) {
      item = acquireService (projTemplate);
      Object o = (item == null) ? null : item.service;
      if (o instanceof ProjControllableRemote) {
        projService = (ProjControllableRemote) o;
        projServiceID = item.serviceID;
        log.entry ("acquireServices(): projServiceID = "+projServiceID);
      } else {
        log.entry ("acquireServices(): Non-match = "+o);
      }
    }
  }



  /**
   * Loops until both the projector and the file step succeed. Each flag stays true once set, so a
   * finished step is not repeated on later passes. Each pass re-acquires missing proxies. A
   * RemoteException drops the proxy and blacklists its ID. A plain IOException from the file
   * service is not caught and leaves the method at once.
   */
  public void putFile(
      final String localFilename,
      final byte[] filebytes
    ) throws
      java.rmi.RemoteException,
      IOException {

    boolean projectorIsOn = false;
    boolean fileIsSent = false;

    long t0 = System.currentTimeMillis();

    // A null filebytes fails here with a NullPointerException before any remote call.
    log.entry ("putFile(.): fileName = '"+localFilename+"', "+filebytes.length+" bytes.");


    //
    ////
    ////// Try to get the projector turned on and fire up a file
    ////
    //
    while (!projectorIsOn || !fileIsSent) {

      if (projService == null  ||  putfileService == null) {
        acquireServices ();
      }



      // Try to start the projector.
      //
      if (projService != null  &&  !projectorIsOn) {
        try {
          // Both calls must succeed to count as on; if only the power call works, the next pass
          // repeats both, possibly on a different projector.
          projService.setPowerOn ();
          projService.setVideoMuteOff ();
          projectorIsOn = true;
        } catch (RemoteException ugh) {
          if (log.getLogWriter() != null)  log.entry (ugh);
        }
        if (!projectorIsOn) {
          projService = null;
          blackList.put (projServiceID, null);
        }
      }

      //
      // Try to put a file.
      //
      if (putfileService != null  &&  !fileIsSent) {
        try {
          putfileService.putFile (
              localFilename,
              filebytes
            );
          fileIsSent = true;
        } catch (RemoteException ugh) {
          if (log.getLogWriter() != null)  log.entry (ugh);
        }
        if (!fileIsSent) {
          putfileService = null;
          blackList.put (putfileServiceID, null);
        }
      }

      // We'll keep it trying until we have both.
      //
      if (!projectorIsOn || !fileIsSent) {
        if (debug) {
          String s = "putFile(.): retry wait for";
          if (!projectorIsOn)  s += "projector ";
          if (!fileIsSent)  s += "file starter ";
          log.entry (s);
        }

        // Have a brief waking nap.
        //
        try  { Thread.currentThread().sleep (250); } catch (InterruptedException ugh) {}

        // ..but.. we can't be having these silly thing go on forever without
        // giving up at some point..
        //
        if (5000 < System.currentTimeMillis() - t0) {
          // Elapsed time runs from method entry, so with 250 ms naps the method gives up after
          // roughly twenty passes; the message appends the found/not-found status from
          // clickedOnce.
          throw new IOException ("Not presented "+localFilename+". "+clickedOnce (null));
        }


        if (debug)  log.entry ("putFile(.): wakes up.");
      }
    } // while..
  }


  /**
   * Returns a text answer instead of throwing when a lookup or a dropped proxy left a service
   * missing. An exception is rethrown only while both proxies are still set, such as a plain
   * IOException from the file service.
   */
  public Object putFile (String user, String localFilename, byte[] filebytes)
    throws java.rmi.RemoteException, IOException {
    try {
      putFile (localFilename, filebytes);
    } catch (IOException ugh) {
      // Giving up leaves what was not reached null, and the answer below names it.
      if (projService != null  &&  putfileService != null)  throw ugh;
    }
    if (projService == null  ||  putfileService == null)
      return "Not presented "+localFilename+" for "+user+". "+clickedOnce (null);
    return "Presented "+localFilename+" for "+user+" on "+wantedHost+".";
  }

  /**
   * A user of "SHUTDOWN" leaves the join and exits after a 500 ms delay on a separate thread, so
   * this reply can still return to the caller. Any other value, including null, gets the status
   * string.
   */
  public Object clickedOnce (String user) throws java.rmi.RemoteException, IOException {
    if ("SHUTDOWN".equals (user)) {
      log.entry ("Shutting down on request.");
      myJoinManager.terminate ();
      new Thread () {
        public void run () {
          try { Thread.sleep (500); } catch (InterruptedException ugh) {}
          System.exit (0);
        }
      }.start ();
      return "FilePresenter is shutting down.";
    }
    return "FilePresenter for host "+wantedHost+": projector "+(projService == null ? "not " : "")
      +"found, file starter "+(putfileService == null ? "not " : "")+"found.";
  }





  public static void main (String argv[]) 
    throws 
      java.rmi.RemoteException, 
      java.io.IOException,
      java.lang.ClassNotFoundException,
      java.net.UnknownHostException 
  {

    String defaultRoom = "anywhere";
    String defaultHost = (InetAddress.getLocalHost()).getHostName().toLowerCase();


    // Parse the command-line arguments.
    //
    CmdlnOption helpflag  = new CmdlnOption ("-help");
    CmdlnOption debugflag = new CmdlnOption ("-debug");
    CmdlnOption roomflag  = new CmdlnOption ("-room", 6);
    CmdlnOption hostflag  = new CmdlnOption ("-host", 6);
    CmdlnOption logflag   = new CmdlnOption ("-log", 2);
    CmdlnOption[] cmdlnopts = new CmdlnOption[] {
      debugflag, roomflag, helpflag, logflag, hostflag
    };

    // Parse the command-line.
    //
    if (Commandline.parseArgs (System.out, argv, cmdlnopts) == null) {
      System.exit (1);
    } else if (helpflag.getIsSet ()) {
      System.out.println (
          "Usage: [-room room][-host hostname][-debug][-log [file]]"
        );
      System.out.println (
          "where room is the name of a room, default ='"+defaultRoom+"'."
        );
      System.out.println (
          "      hostname the projecting computer, default ='"+defaultHost+"'."
        );
      System.out.println ("      -debug turns on debugging");
      System.out.println ("      -log logs output to the optional file");
      System.exit (0);
    }

    debug = debugflag.getIsSet ();
    String room = defaultRoom;
    if (roomflag.getIsSet ())  room = roomflag.getValue();
    String host = defaultHost;
    if (hostflag.getIsSet ())  host = hostflag.getValue();

    Logger logWriter = null;
    // -log with a file name logs to that file; -log alone uses the "." and "FilePresenter"
    // arguments; without -log the default Logger is used.
    if (logflag.getIsSet ()) {
      String s = logflag.getValue ();
      if (s != null) {
        logWriter = new Logger (s, true);
      } else
      {
        logWriter = new Logger (".", "FilePresenter");
      }
    } else {
      logWriter = new Logger ();
    }

    logWriter.entry ("Starting with: room = "+room+", host = "+host+", debug = "+debug+", logfile = "+logWriter.getCurrentLogFile());
    // RMI needs a security manager to load classes for downloaded proxies, so it is installed
    // before any lookup happens.
    System.setSecurityManager (new java.rmi.RMISecurityManager ());
    // main returns at once, but the exported remote object keeps the JVM running.
    new FilePresenter (room, host, logWriter);
  }
}
