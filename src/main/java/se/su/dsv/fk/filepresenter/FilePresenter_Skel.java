/*
 * Server-side RMI skeleton that dispatches incoming calls on a FilePresenter. It finds the
 * operation from either an operation number or a method hash. It then reads the string and
 * byte-array arguments, calls the two-argument putFile, and sends back an empty normal result.
 */
package se.su.dsv.fk.filepresenter;

/*
 * RMI skeleton for FilePresenter.
 */


public final class FilePresenter_Skel implements java.rmi.server.Skeleton {

  /** operations. */
  private static final java.rmi.server.Operation[] operations = {
     new java.rmi.server.Operation("void putFile(java.lang.String, byte[])") };

  public java.rmi.server.Operation[] getOperations () {
    return (java.rmi.server.Operation[])operations.clone();
  }

  /**
   * A caller that names operations by number must send this same interface hash, or the call is
   * refused as a mismatch.
   */
  private static final long interfaceHash = 7777857446972975524L;

  public void dispatch (
    java.rmi.Remote obj, java.rmi.server.RemoteCall theCall,
    int opnum, long hash)
    throws Exception {
    
    int methodnum;

    // Get hash, validate it.
    //
    if (opnum < 0) {
      if (hash == 3471085256839007217L) {
        methodnum = 0;
      } else {
        throw new java.rmi.UnmarshalException ("invalid method hash");
      }
    } else {
      if (hash != interfaceHash)
        throw new java.rmi.server.SkeletonMismatchException
          ("interface hash mismatch");
      methodnum = opnum;
    }

    // Switch on the method number.
    //
    FilePresenter castObj = (FilePresenter) obj;
    switch (methodnum) {
    case 0: // void putFile(java.lang.String, byte[])
    {
      java.lang.String $param_String_1;
      byte[] $param_Array_byte_2;
      try {
        java.io.ObjectInput in = theCall.getInputStream();
        $param_String_1 = (java.lang.String)in.readObject();
        $param_Array_byte_2 = (byte[])in.readObject();
      } catch (java.io.IOException e) {
        throw new java.rmi.UnmarshalException
          ("error unmarshalling arguments", e);
      } catch (java.lang.ClassNotFoundException e) {
        throw new java.rmi.UnmarshalException
          ("error unmarshalling arguments", e);
      } finally {
        // The input stream is released whether or not unmarshalling worked, before the target
        // method runs.
        theCall.releaseInputStream();
      }
      // An exception thrown by putFile leaves dispatch without a result stream being requested.
      castObj.putFile($param_String_1, $param_Array_byte_2);
      try {
        // Passing true marks a normal return; nothing more is written because putFile returns
        // void.
        theCall.getResultStream(true);
      } catch (java.io.IOException e) {
        throw new java.rmi.MarshalException
          ("error marshalling return", e);
      }
      break;
    }

    default:
      throw new java.rmi.UnmarshalException
        ("invalid method number");
    }
  }
}
