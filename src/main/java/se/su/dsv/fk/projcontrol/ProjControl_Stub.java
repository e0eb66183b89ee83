/*
 * Client-side proxy that forwards each ProjControllableRemote call to a remote object through the
 * RemoteRef inherited from RemoteStub. A static initializer checks whether RemoteRef offers
 * invoke(Remote, Method, Object[], long). If it does, each method passes a reflected Method and a
 * per-method hash. Otherwise each method falls back to the RemoteCall protocol: it picks the
 * operation by its index in operations, tags it with interfaceHash, writes arguments before
 * invoke, reads the result after, then calls done. RuntimeException and RemoteException pass
 * through unchanged, and other checked exceptions are wrapped in UnexpectedException.
 */
package se.su.dsv.fk.projcontrol;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class ProjControl_Stub
    extends RemoteStub
    implements ProjControllableRemote, Remote
{
    /**
     * The array index is the operation number sent in the fallback protocol, so this order must
     * match the numbers 0 to 10 passed to newCall below; for example, getVideoSources uses 4.
     */
    private static final Operation[] operations = {
	new Operation("int getPowerState()"),
	new Operation("java.lang.String getProjectorDescriptionText()"),
	new Operation("int getSourceState()"),
	new Operation("int getVMuteState()"),
	new Operation("java.lang.String getVideoSources()[]"),
	new Operation("void refreshStateInformation()"),
	new Operation("void setPowerOff()"),
	new Operation("void setPowerOn()"),
	new Operation("void setVideoMuteOff()"),
	new Operation("void setVideoMuteOn()"),
	new Operation("void setVideoSource(int)")
    };
    
    /**
     * Sent with every RemoteCall-protocol call. It must change together with the operations list
     * and the interface.
     */
    private static final long interfaceHash = 4564457179682214961L;
    
    /**
     * Fixed serial version, so serialized stubs of this class stay compatible as long as this
     * value is unchanged.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Set once in the static initializer; it is true only when the probe for the four-argument
     * invoke and every getMethod lookup succeed.
     */
    private static boolean useNewInvoke;
    /**
     * Reflected interface methods passed to the four-argument invoke; they are read only when
     * useNewInvoke is true.
     */
    private static Method $method_getPowerState_0;
    private static Method $method_getProjectorDescriptionText_1;
    private static Method $method_getSourceState_2;
    private static Method $method_getVMuteState_3;
    private static Method $method_getVideoSources_4;
    private static Method $method_refreshStateInformation_5;
    private static Method $method_setPowerOff_6;
    private static Method $method_setPowerOn_7;
    private static Method $method_setVideoMuteOff_8;
    private static Method $method_setVideoMuteOn_9;
    private static Method $method_setVideoSource_10;
    
    static {
	// If RemoteRef lacks that invoke, getMethod throws NoSuchMethodException, the lookups below
	// are skipped and the fallback path is used.
	try {
	    // Probe for the 1.2-style RemoteRef.invoke(Remote, Method, Object[], long)
	    RemoteRef.class.getMethod("invoke",
				new Class[] {
				    Remote.class, Method.class, Object[].class,
				    Long.TYPE
				});
	    // Set before the lookups, so a lookup that fails still resets it to false in the catch
	    // below.
	    useNewInvoke = true;
	    Class<?> proj = ProjControllableRemote.class;
	    $method_getPowerState_0 =
		proj.getMethod("getPowerState", new Class[] {});
	    $method_getProjectorDescriptionText_1 =
		proj.getMethod("getProjectorDescriptionText",
			       new Class[] {});
	    $method_getSourceState_2 =
		proj.getMethod("getSourceState", new Class[] {});
	    $method_getVMuteState_3 =
		proj.getMethod("getVMuteState", new Class[] {});
	    $method_getVideoSources_4 =
		proj.getMethod("getVideoSources", new Class[] {});
	    $method_refreshStateInformation_5 =
		proj.getMethod("refreshStateInformation", new Class[] {});
	    $method_setPowerOff_6 =
		proj.getMethod("setPowerOff", new Class[] {});
	    $method_setPowerOn_7 =
		proj.getMethod("setPowerOn", new Class[] {});
	    $method_setVideoMuteOff_8 =
		proj.getMethod("setVideoMuteOff", new Class[] {});
	    $method_setVideoMuteOn_9 =
		proj.getMethod("setVideoMuteOn", new Class[] {});
	    // setVideoSource is the only operation with a parameter, and it is looked up by the
	    // primitive int type, not Integer.
	    $method_setVideoSource_10 =
		proj.getMethod("setVideoSource",
			       new Class[] { Integer.TYPE });
	} catch (NoSuchMethodException e) {
	    useNewInvoke = false;
	}
    }
    
    /**
     * Leaves the inherited ref unset, so calls work only on a stub that gets a RemoteRef, for
     * example one restored by deserialization.
     */
    public ProjControl_Stub() {
	
    }
    
    /**
     * ref is the handle that every method below uses for both invocation paths.
     */
    public ProjControl_Stub(RemoteRef ref) {
	super(ref);
    }
    
    public int getPowerState()
	throws RemoteException
    {
	// RuntimeException and RemoteException are rethrown as they are; any other checked exception
	// is wrapped in UnexpectedException, because the interface declares only RemoteException.
	try {
	    if (useNewInvoke) {
		// The long is this method's hash, which the server uses to pick the method; the int result
		// arrives boxed as an Integer.
		Object $result = ref.invoke(this, $method_getPowerState_0,
					    null, -3728788755570864299L);
		return ((Integer) $result).intValue();
	    }
	    // Fallback path: operation 0 in operations is "int getPowerState()", and the server
	    // selects it by this position together with interfaceHash.
	    RemoteCall call = ref.newCall(this, operations, 0,
					  interfaceHash);
	    ref.invoke(call);
	    int $result;
	    try {
		ObjectInput in = call.getInputStream();
		// readInt matches the primitive int the server writes as the return value.
		$result = in.readInt();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		// done runs whether or not the read succeeds, which releases the call.
		ref.done(call);
	    }
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public String getProjectorDescriptionText()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result
		    = ref.invoke(this,
				 $method_getProjectorDescriptionText_1, null,
				 5686917560439799090L);
		// A null result passes through the cast as null.
		return (String) $result;
	    }
	    RemoteCall call = ref.newCall(this, operations, 1,
					  interfaceHash);
	    ref.invoke(call);
	    String $result;
	    try {
		ObjectInput in = call.getInputStream();
		// Object results are read with readObject, which can also fail with
		// ClassNotFoundException; both kinds of failure become UnmarshalException.
		$result = (String) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public int getSourceState()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_getSourceState_2,
					    null, 3569950692433539154L);
		return ((Integer) $result).intValue();
	    }
	    RemoteCall call = ref.newCall(this, operations, 2,
					  interfaceHash);
	    ref.invoke(call);
	    int $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = in.readInt();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public int getVMuteState()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_getVMuteState_3,
					    null, -1639880618246120369L);
		return ((Integer) $result).intValue();
	    }
	    // Index 3 selects "int getVMuteState()" in operations.
	    RemoteCall call = ref.newCall(this, operations, 3,
					  interfaceHash);
	    ref.invoke(call);
	    int $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = in.readInt();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public String[] getVideoSources()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_getVideoSources_4,
					    null, -5429687868784360625L);
		return (String[]) $result;
	    }
	    // Index 4 selects the String array operation; its result is read with readObject like any
	    // other object.
	    RemoteCall call = ref.newCall(this, operations, 4,
					  interfaceHash);
	    ref.invoke(call);
	    String[] $result;
	    try {
		ObjectInput in = call.getInputStream();
		$result = (String[]) in.readObject();
	    } catch (java.io.IOException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling return", e);
	    } finally {
		ref.done(call);
	    }
	    return $result;
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void refreshStateInformation()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		// For void operations the value returned by invoke is not used.
		ref.invoke(this, $method_refreshStateInformation_5, null,
			   -8657685464321818155L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 5,
					      interfaceHash);
		ref.invoke(call);
		// With no result to read, done follows invoke directly.
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setPowerOff()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setPowerOff_6, null,
			   6317426352426061961L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 6,
					      interfaceHash);
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setPowerOn()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setPowerOn_7, null,
			   -8178538797447915782L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 7,
					      interfaceHash);
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setVideoMuteOff()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setVideoMuteOff_8, null,
			   -655133571095751763L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 8,
					      interfaceHash);
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setVideoMuteOn()
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setVideoMuteOn_9, null,
			   2628989178269643499L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 9,
					      interfaceHash);
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    public void setVideoSource(int $param_int_1)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The int argument is boxed into the argument array that the reflective invoke expects.
		ref.invoke(this, $method_setVideoSource_10,
			   new Object[] { new Integer($param_int_1) },
			   2242413810699889706L);
	    } else {
		RemoteCall call = ref.newCall(this, operations, 10,
					      interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    // The argument is written to the call's output stream before invoke sends the call; a
		    // write failure becomes MarshalException, and the call is then never invoked.
		    out.writeInt($param_int_1);
		} catch (java.io.IOException e) {
		    throw new MarshalException("error marshalling arguments",
					       e);
		}
		ref.invoke(call);
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
