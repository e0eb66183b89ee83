package se.su.dsv.fk.shadowproxy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

import net.jini.core.lookup.ServiceID;

/**
 * API to use for Shadow to access ShadowProxy's monitor functionality
 */
public interface ShadowMonitorInterface extends Remote, EventListener {
  /**
   * These are RMI callbacks. The ServiceID arrays arrive serialized, so the receiver gets its own
   * copies.
   */
  void addToView(ServiceID[] ids) throws RemoteException;
  void dropFromView(ServiceID[] ids) throws RemoteException;
  void shutdown() throws RemoteException;
}
