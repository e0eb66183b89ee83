/*
 * Declares three Java RMI remote operations: ping, a property lookup by key, and migrate, which
 * sends an object with a method name and arguments.
 */
package se.su.dsv.fk.bailiff;

public interface BailiffInterface extends java.rmi.Remote{
    public String ping() 
        throws java.rmi.RemoteException;
    
    public String getProperty(String key)
        throws java.rmi.RemoteException;
    
    public void migrate(Object o, String methodName, Object[] params) 
        throws java.rmi.RemoteException, java.lang.NoSuchMethodException;
}
