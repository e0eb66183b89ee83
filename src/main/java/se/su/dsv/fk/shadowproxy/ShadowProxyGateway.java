/*
 * Exports an RMI object that forwards client queries and location changes to the Shadow API handle
 * it receives, and registers it in the Jini lookup service under a Name and a Location entry. With
 * debug off, each method delegates directly, so exceptions from the Shadow propagate to the
 * caller. With debug on, each call is wrapped in opening and closing log entries, and an exception
 * from the Shadow is logged instead of thrown, so the method returns null. Results that should be
 * service IDs pass through selectServiceIDs, which drops every element that is not a ServiceID.
 */
package se.su.dsv.fk.shadowproxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.lookup.JoinManager;
import net.jini.lookup.ServiceIDListener;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;

import se.su.dsv.fk.util.Logger;
import se.su.dsv.martinj.shadowapi.ShadowAPIInterface;

/**
 Service registered in the lookup service that gives remote clients
 access to the Shadow through ShadowProxy.
 **/

public class ShadowProxyGateway extends UnicastRemoteObject
  implements ShadowProxyGatewayInterface {
  // ******************** Protected instance variables **********************
  protected boolean debug = false;
  protected Logger log = null;
  /**
   * Copied from ShadowProxy and also placed in the Location entry registered with the lookup
   * service.
   */
  protected String user = null;
  protected ShadowAPIInterface shadow = null;

  /**
   * Receives the service ID that the JoinManager assigns to this registration.
   */
  protected IDListener mySidListener = null;

  protected Entry [] myAttributes;
  protected JoinManager myJoinManager;


  // ***************************** Support classes **************************
  private class IDListener implements ServiceIDListener {
    /**
     * Set through the JoinManager callback; getServiceID returns null before that notification
     * arrives.
     */
    protected ServiceID sid = null;
    public IDListener () {}
    public void serviceIDNotify(ServiceID sid) {
      this.sid = sid;
      if (debug)
	log.entry("Service id obtained: " + sid);
    }
    public ServiceID getServiceID() { return sid;}
  }


  // *********************** Constructor(s) and finalizer ***********************
  public ShadowProxyGateway (ShadowProxy p, ShadowAPIInterface shadow)
    throws UnknownHostException, RemoteException, IOException {
    super();
    this.user = p.getUser();
    this.log = p.getLogger();
    // debug is still false here, so the ShadowProxy's option is what takes effect.
    this.debug = (debug ? debug : p.getDebugOption());
    this.shadow = shadow;

    // Now join the lookup service
    String myself = InetAddress.getLocalHost().getHostName().toLowerCase();

    myAttributes = new Entry [] {new Name("ShadowProxy"),
				 new Location(myself, null, this.user)
    };

    mySidListener = new IDListener();

    // The exported stub, not this object, is registered; with null discovery and lease managers,
    // JoinManager creates its own.
    myJoinManager = new JoinManager(toStub(this), myAttributes, mySidListener,
				    null, null);
    }

  // ************************** Support function ****************************
  // Keeps only the ServiceID elements of the given array
  protected ServiceID [] selectServiceIDs(Object [] o) {
    // A null input gives null rather than an empty array, so callers can receive null.
    if (o == null)
      return null;
    int sn = 0;
    // A first pass records where the ServiceID elements sit and counts them in sn; for example,
    // [id1, "x", id2] gives sidx {0, 2} and sn 2, so the result is [id1, id2].
    int [] sidx = new int [o.length];
    for (int i=0; i < o.length; i++)
      if (o[i] instanceof ServiceID)
	sidx[sn++] = i;
    // The result is sized to exactly sn, so an input holding no ServiceID gives an empty array.
    ServiceID [] sid = new ServiceID[sn];
    for (int i=0; i < sn; i++)
      sid[i] = (ServiceID)o[sidx[i]];
    return sid;
  }

  // ************************** Interface methods(s) ************************
  public String getUser() throws RemoteException {
    // Debug mode brackets each call with opening and closing log entries written like tags.
    if (debug) {
      log.entry("<getUser>");
      String r = user;
      log.entry("</getUser r=" + r + ">");
      return r;
    }
    else
      return user;
  }

  public ServiceID [] getServiceView() throws RemoteException {
    if (debug) {
      log.entry("<getServiceView>");
      ServiceID [] r = null;
      // Only debug mode checks for a null shadow; with debug off, the call is made on the field
      // directly.
      if (shadow != null)
	try {
	  r = selectServiceIDs(shadow.getServiceIDs());
	} catch (Exception ex) {
	  // The exception is logged and swallowed, which leaves r null for the caller.
	  log.entry(ex);
	}
      // Concatenating r prints the array reference, not its elements; r.length is added only when
      // r is not null.
      log.entry("</getServiceView" +
		(r != null ? " r.length=" + r.length : "") +
		" r=" + r + ">");
      return r;
    } else
      return selectServiceIDs(shadow.getServiceIDs());
  }

  public String [] getProjects() throws RemoteException {
    if (debug) {
      log.entry("<getProjects>");
      String [] r = null;
      if (shadow != null)
	try {
	  // Project names are returned unfiltered, unlike the results that hold service IDs.
	  r = shadow.getProjects();
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</getProjects" +
		(r != null ? " r.length=" + r.length : "") +
		" r=" + r + ">");
      return r;
    } else
      return shadow.getProjects();
  }

  public String [] getLocalPeople(String proj,
				  String user,
				  String loc)
    throws RemoteException {
    if (debug) {
      log.entry("<getLocalPeople project=" + proj + " user=" + user +
		" location=" + loc + ">");
      String [] r = null;
      if (shadow != null)
	try {
	  r = shadow.getLocalPeople(proj, user, loc);
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</getLocalPeople" +
		(r != null ? " r.length=" + r.length : "") +
		" r=" + r + ">");
      return r;
    } else
      return shadow.getLocalPeople(proj, user, loc);
  }

  public String [] getProjectMembers(String proj)
    throws RemoteException {
    if (debug) {
      log.entry("<getProjectMembers project=" + proj + ">");
      String [] r = null;
      if (shadow != null)
	try {
	  r = shadow.getProjectMembers(proj);
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</getProjectMembers" +
		(r != null ? " r.length=" + r.length : "") +
		" r=" + r + ">");
      return r;
    } else
      return shadow.getProjectMembers(proj);
  }

  public ServiceID [] getLocalServiceIDs(String proj,
				      String user,
				      String loc)
    throws RemoteException {
    if (debug) {
      log.entry("<getLocalServiceIDs project=" + proj + " user=" + user +
		" location=" + loc + ">");
      ServiceID [] r = null;
      if (shadow != null)
	try {
	  // This result is filtered through selectServiceIDs, as in getServiceView.
	  r = selectServiceIDs(shadow.getLocalServiceIDs(proj, user, loc));
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</getLocalServiceIDs" +
		(r != null ? " r.length=" + r.length : "") +
		" r=" + r + ">");
      return r;
    } else
      return selectServiceIDs(shadow.getLocalServiceIDs(proj, user, loc));
  }

  public ServiceID [] getUserServiceIDs(String proj,
				      String user)
    throws RemoteException {
    if (debug) {
      log.entry("<getUserServiceIDs project=" + proj + " user=" + user +
		">");
      ServiceID [] r = null;
      if (shadow != null)
	try {
	  r = selectServiceIDs(shadow.getUserServiceIDs(proj, user));
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</getUserServiceIDs" +
		(r != null ? "r.length=" + r.length : "") +
		" r=" + r + ">");
      return r;
    } else
      return selectServiceIDs(shadow.getUserServiceIDs(proj, user));
  }

  public String [] getLocation(String proj, String user)
    throws RemoteException {
    if (debug) {
      log.entry("<getLocation project=" + proj + " user=" + user +
		">");
      String [] r = null;
      if (shadow != null)
	try {
	  r = shadow.getLocation(proj, user);
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</getLocation" +
		(r != null ? " r.length=" + r.length : "") +
		" r=" + r + ">");
      return r;
    } else
      return shadow.getLocation(proj, user);
  }

  public void enterLocation(String loc)
    throws RemoteException {
    if (debug) {
      log.entry("<enterLocation location=" + loc + ">");
      if (shadow != null)
	try {
	  // The location change is only forwarded; the gateway keeps no record of it.
	  shadow.enterLocation(loc);
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</enterLocation>");
    } else
      shadow.enterLocation(loc);
  }

  public void leaveLocation(String loc)
    throws RemoteException {
    if (debug) {
      log.entry("<leaveLocation location=" + loc + ">");
      if (shadow != null)
	try {
	  shadow.leaveLocation(loc);
	} catch (Exception ex) {
	  log.entry(ex);
	}
      log.entry("</leaveLocation>");
    } else
      shadow.leaveLocation(loc);
  }
}
