/*
 * Declares remote calls that send a path with byte contents, optionally with a command string
 * whose result is returned, and a click report naming a plugin.
 */
package se.su.dsv.fk.putfile;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface PutFileInterface extends Remote {

  void putFile(String path, byte[] contents)
    throws RemoteException, IOException;

  Object putFile(String path, String command,
		 byte [] contents)
    throws RemoteException, IOException;


  Object clickedOnce (String plugin) throws RemoteException, IOException;
}
