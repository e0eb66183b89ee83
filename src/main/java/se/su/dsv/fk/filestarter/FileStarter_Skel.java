package se.su.dsv.fk.filestarter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class FileStarter_Skel implements Skeleton {
   private static final Operation[] operations = {
      new Operation("java.lang.Object clickedOnce(java.lang.String)"),
      new Operation("java.lang.Object putFile(java.lang.String, java.lang.String, byte[])"),
      new Operation("void putFile(java.lang.String, byte[])"),
      new Operation("int startLocalFile(java.lang.String)"),
      new Operation("java.lang.String startRemoteFile(java.lang.String, byte[], boolean)")
   };
   
   private static final long interfaceHash = -2989734514990154701L;
   
   public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
      throws Exception
   {
      if (opnum < 0) {
         if (hash == 7632286552100462732L) {
            opnum = 0;
         } else if (hash == -5037266078304563387L) {
            opnum = 1;
         } else if (hash == 3471085256839007217L) {
            opnum = 2;
         } else if (hash == 2680562554566200441L) {
            opnum = 3;
         } else if (hash == 7575147397373271190L) {
            opnum = 4;
         } else {
            throw new UnmarshalException("invalid method hash");
         }
      } else {
         if (hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
      }
      
      FileStarter starter = (FileStarter) remote;
      switch (opnum) {
         case 0: {
            String _user;
            try {
               ObjectInput in = call.getInputStream();
               _user = (String) in.readObject();
            } catch (IOException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } catch (ClassNotFoundException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } finally {
               call.releaseInputStream();
            }
            Object result = starter.clickedOnce(_user);
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(result);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return",
                                          e);
            }
            break;
         }
         case 1: {
            String _user;
            String _destRelPath;
            byte[] _file;
            try {
               ObjectInput in = call.getInputStream();
               _user = (String) in.readObject();
               _destRelPath = (String) in.readObject();
               _file = (byte[]) in.readObject();
            } catch (IOException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } catch (ClassNotFoundException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } finally {
               call.releaseInputStream();
            }
            Object result = starter.putFile(_user, _destRelPath,
                                            _file);
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(result);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return",
                                          e);
            }
            break;
         }
         case 2: {
            String _destRelPath;
            byte[] _file;
            try {
               ObjectInput in = call.getInputStream();
               _destRelPath = (String) in.readObject();
               _file = (byte[]) in.readObject();
            } catch (IOException e) {
               throw new UnmarshalException("error unmarshalling arguments", e);
            } catch (ClassNotFoundException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } finally {
               call.releaseInputStream();
            }
            starter.putFile(_destRelPath, _file);
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return",
                                          e);
            }
            break;
         }
         case 3: {
            String relpath;
            try {
               ObjectInput in = call.getInputStream();
               relpath = (String) in.readObject();
            } catch (IOException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } catch (ClassNotFoundException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } finally {
               call.releaseInputStream();
            }
            int result = starter.startLocalFile(relpath);
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeInt(result);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return",
                                          e);
            }
            break;
         }
         case 4: {
            String relpath;

            byte[] _file;
            boolean start;
            try {
               ObjectInput in = call.getInputStream();
               relpath = (String) in.readObject();
               _file = (byte[]) in.readObject();
               start = in.readBoolean();
            } catch (IOException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } catch (ClassNotFoundException e) {
               throw new UnmarshalException("error unmarshalling arguments",
                                            e);
            } finally {
               call.releaseInputStream();
            }
            String result = starter.startRemoteFile(relpath, _file,
                                                    start);
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(result);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return",
                                          e);
            }
            break;
         }
         default: 
            throw new UnmarshalException("invalid method number");
      }
   }

   public Operation[] getOperations()
   {
      return (Operation[]) operations.clone();
   }
}
