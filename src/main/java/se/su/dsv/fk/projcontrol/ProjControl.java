package se.su.dsv.fk.projcontrol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

public class ProjControl extends UnicastRemoteObject implements ProjControllableRemote {
	protected boolean    debug = false;
	protected ProjControllable proj   = null;
	protected String     myRoom = "anywhere";
	protected Logger     log   = null;
	protected IDListener pcLs;
	protected JoinManager pcJm;

	private class IDListener implements ServiceIDListener {
		protected ServiceID mySid;

		public IDListener() {
			super();
		}

		public void serviceIDNotify(ServiceID serviceID) {
			mySid = serviceID;
		}

		public ServiceID getServiceID() {
			return mySid;
		}

	}

	public void setPowerOn() throws RemoteException {
			proj.setPowerOn();
	}

	public void setPowerOff() throws RemoteException {
			proj.setPowerOff();
	}
	public void setVideoMuteOn() throws RemoteException {
			proj.setVideoMuteOn();
	}
	
	public void setVideoMuteOff() throws RemoteException {
		proj.setVideoMuteOff();
	}
	
	public void setVideoSource(int videoSource) throws RemoteException {
		proj.setVideoSource(videoSource);
	}

	public String[] getVideoSources() throws RemoteException {
		return proj.getVideoSources();
	}

	public String getProjectorDescriptionText() throws RemoteException {
		String projText = proj.getProjectorDescriptionText();
		return projText + " in room " + myRoom;
	}
	
	public int getPowerState() throws RemoteException {
		return proj.getPowerState();
	}
	
	public int getVMuteState() throws RemoteException {
		return proj.getVMuteState();
	}
	
	public int getSourceState() throws RemoteException {
		return proj.getSourceState();
	}

	public void refreshStateInformation() throws RemoteException {
		proj.refreshStateInformation();
	}
	
	public ProjControl (String inRoom, ProjControllable inProj, boolean db, Logger log) 
			throws RemoteException, UnknownHostException, IOException, Exception {
		debug = db;
		this.log = log;
		myRoom    = inRoom;
		String myName = null;

		// Determine this host's name etc...
		try {
			myName = InetAddress.getLocalHost().getHostName().toLowerCase();
		} catch (java.net.UnknownHostException e) {
		}
		
		proj = inProj;
		pcLs = new IDListener();
		
		Entry[] pcAttr = { new Name("ProjControl"), new Location(myName, inRoom, null) };
		pcJm = new JoinManager(java.rmi.server.RemoteObject.toStub(this), pcAttr, pcLs, null, null);
	}	

	public static void main(String args[]) throws RemoteException, Exception {
		String                  locRoom   = "anywhere";
		String                  comPort   = "COM1";	
		ProjControllable           projDriver = null;
		
		CmdlnOption rm     = new CmdlnOption("-room", 6);
		CmdlnOption comport = new CmdlnOption("-port", 6);
		CmdlnOption sim		 = new CmdlnOption("-sim");
		CmdlnOption db     = new CmdlnOption("-debug");
		CmdlnOption log    = new CmdlnOption("-log", 2);
		CmdlnOption help   = new CmdlnOption("-help");

		CmdlnOption[] cmdln = { rm, comport, sim, db, log, help };
		if (null == Commandline.parseArgs(System.out, args, cmdln)) {
			System.exit(1);
		}
		if (help.getIsSet()) {
			System.out.println("Usage: [-room room][-port serialport][-debug][-sim][-log [logfile]]");
			System.out.print("Where room is the location of the projector "); 
			if (null == locRoom)
				System.out.println("(no default).");
			else
				System.out.println("(default = '" + locRoom + "').");
			System.out.print("      port is port connected to the projector "); 
			if (null == comPort) 
				System.out.println("(no default).");
			else
				System.out.println("(default = '" + comPort + "').");
			System.out.println("      -debug turns on debugging information.");
			System.out.println("      -sim simulates the projector internally.");
			System.out.println("      -log turns on logging.");
			System.exit(0);
		}
		
		Logger theLogger = null;
		if (log.getIsSet()) {
			String logFile = log.getValue();
			if (null != logFile) 
				theLogger = new Logger(logFile, true);					
			else
				theLogger = new Logger(".", "ProjControl");
		} else {
			theLogger = new Logger();
		}
		
		boolean debug = db.getIsSet();
		
		if (rm.getIsSet()) {
			locRoom = rm.getValue().toLowerCase();
		}
			
		if (comport.getIsSet()) {
			comPort = comport.getValue();
		}

		boolean simulate = sim.getIsSet();

		if (simulate) {
			projDriver = new projSimulator(comPort);
		} else {
			projDriver = new eps1024Controller(comPort);
		}
		
		// Create a security manager to load classes dynamically
		System.setSecurityManager(new RMISecurityManager()); 
		
		if (debug) {
			theLogger.entry("Starting new ProjControl (room = " + locRoom + " comPort = " + comPort + " debug = " + debug + ")");
			if (simulate)
				theLogger.entry("*** SIMULATED PROJECTOR ***");		
		}

		new ProjControl(locRoom, projDriver, debug, theLogger);
	}

}
