/*
 * Server-side RMI dispatcher for a Bailiff object. dispatch works out which operation a call
 * targets, reads that operation's arguments from the call's input stream, and invokes the matching
 * Bailiff method. It then writes any result to the call's result stream. getOperations exposes the
 * fixed operation table, whose positions match the switch indices in dispatch. Each case releases
 * the input stream before invoking the server method and opens the result stream afterwards.
 */
package se.su.dsv.fk.bailiff;

import java.io.IOException;
import java.rmi.Remote;

public final class Bailiff_Skel implements java.rmi.server.Skeleton {
    /** indicate compatibility with JDK 1.1.x version of stub class */
    private static final long interfaceHash = -5834095949197136941L;

    /** array of operations for this skeleton */
    private static final java.rmi.server.Operation operations[] = {
	new java.rmi.server.Operation("java.lang.String getProperty(java.lang.String)"),
	new java.rmi.server.Operation("void migrate(java.lang.Object, java.lang.String, java.lang.Object[])"),
	new java.rmi.server.Operation("java.lang.String ping()")
    };
    
    /**
     * Create a new instance of Bailiff_Skel.
     */
    public Bailiff_Skel() {
        super();
    }
    
    public void dispatch(Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
        throws Exception {
        // When opnum is negative, the hash alone selects the operation: each of three known values
        // maps to index 0, 1 or 2, and any other value fails with UnmarshalException.
        if (opnum < 0) {
            if (hash == 77249282285080913L) {
                opnum = 0;
            } else if (hash == -8865205865345229966L) {
                opnum = 1;
            } else if (hash == -5977121354941433790L) {
                opnum = 2;
            } else {
                throw new java.rmi.UnmarshalException("invalid method hash");
            }
        } else {
            // With a non-negative opnum, the index is used only when the caller's hash equals this
            // skeleton's interfaceHash.
            if (hash != interfaceHash) {
                throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
            }
        }
        
        // The cast assumes the exported object is a Bailiff; any other type throws
        // ClassCastException before any argument is read.
        Bailiff server = (Bailiff) obj;
        
        switch (opnum) {
            case 0: {
                String result;
                String param;
                try {
                    param = (String) call.getInputStream().readObject();
                } catch (IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // Releasing in finally frees the input stream whether or not unmarshalling
                    // succeeded.
                    call.releaseInputStream();
                }
                
                // Exceptions thrown by getProperty propagate out of dispatch unwrapped.
                result = server.getProperty(param);
                
                try {
                    // getResultStream(true) marks a normal return, and the result, possibly null,
                    // is written as the only return value.
                    call.getResultStream(true).writeObject(result);
                } catch (IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                
                break;
            }
 
            case 1: {
                Object param0;
                String param1;
                Object[] param2;
                
                try {
                    java.io.ObjectInput in = call.getInputStream();
                    // Arguments must be read in their declared order (object, method name,
                    // argument array), or the casts below would fail.
                    param0 = in.readObject();
                    param1 = (String) in.readObject();
                    param2 = (Object[]) in.readObject();
                } catch (IOException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }

                // A NoSuchMethodException from migrate leaves dispatch before any result stream is
                // opened.
                server.migrate(param0, param1, param2);
                
                try {
                    // migrate returns void, so the result stream is opened only to signal normal
                    // completion, and nothing is written to it.
                    call.getResultStream(true);
                } catch (IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }
                
                break;
            }

            case 2: {
                // ping takes no arguments, so the input stream is released immediately without
                // reading.
                call.releaseInputStream();
               
                String result = server.ping();
                try {
                    call.getResultStream(true).writeObject(result);
                } catch (IOException e) {
                    throw new java.rmi.MarshalException("error marshalling return", e);
                }

                break;
            }
            
            default:
                // This is reached only by a non-negative opnum above 2 that arrived with a
                // matching interface hash.
                throw new java.rmi.UnmarshalException("invalid method number");
        }
    }

    public java.rmi.server.Operation[] getOperations() {
	// Returning a clone keeps callers from replacing entries in the shared static table.
	return (java.rmi.server.Operation[]) operations.clone();
    }
}
