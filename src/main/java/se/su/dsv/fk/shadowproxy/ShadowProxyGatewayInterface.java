/*
 * Remote interface exported by ShadowProxyGateway: queries for the user, service IDs, projects,
 * people and locations, plus two calls that enter or leave a named location. Every method declares
 * RemoteException, as RMI requires for remote calls.
 */
package se.su.dsv.fk.shadowproxy;

import java.rmi.Remote;
import java.rmi.RemoteException;

import net.jini.core.lookup.ServiceID;

public interface ShadowProxyGatewayInterface extends Remote {
  public String getUser() throws RemoteException;
  public ServiceID [] getServiceView() throws RemoteException;
  public String [] getProjects() throws RemoteException;
  public String [] getLocalPeople(String proj, String user, String loc)
    throws RemoteException;
  public String [] getProjectMembers(String proj) throws RemoteException;
  public ServiceID [] getLocalServiceIDs(String proj, String user, String loc)
    throws RemoteException;
  public ServiceID [] getUserServiceIDs(String proj, String user)
    throws RemoteException;
  public String [] getLocation(String proj, String user) throws RemoteException;

  public void enterLocation(String loc) throws RemoteException;
  public void leaveLocation(String loc) throws RemoteException;
}
