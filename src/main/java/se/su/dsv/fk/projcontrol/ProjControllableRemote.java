/*
 * Declares the projector operations of ProjControllable as a Remote interface, so each method can
 * be called over RMI and may fail with RemoteException. ProjControl_Stub implements it on the
 * client side, and its operations list and reflective lookups depend on these exact signatures.
 */
package se.su.dsv.fk.projcontrol;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A projector controlling interface. Pendant to the {@link ProjControllable}
 * class, with the instancial difference of RMI-supporting capabilities.
 */
public interface ProjControllableRemote
    extends Remote
{
    public void setPowerOn()
	throws RemoteException;
    public void setPowerOff()
	throws RemoteException;
    public void setVideoMuteOn()
	throws RemoteException;
    public void setVideoMuteOff()
	throws RemoteException;
    public void setVideoSource(int index)
	throws RemoteException;
    public String[] getVideoSources()
	throws RemoteException;
    public String getProjectorDescriptionText()
	throws RemoteException;
    public int getPowerState()
	throws RemoteException;
    public int getVMuteState()
	throws RemoteException;
    public int getSourceState()
	throws RemoteException;
    public void refreshStateInformation()
	throws RemoteException;
}
