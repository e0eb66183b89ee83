package se.su.dsv.fk.projcontrol;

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

public final class ProjControl_Skel implements Skeleton {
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
   
   private static final long interfaceHash = 4564457179682214961L;
   
   public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
      throws Exception
   {
      if (opnum < 0) {
         if (hash == -3728788755570864299L) {
            opnum = 0;
         } else if (hash == 5686917560439799090L) {
            opnum = 1;
         } else if (hash == 3569950692433539154L) {
            opnum = 2;
         } else if (hash == -1639880618246120369L) {
            opnum = 3;
         } else if (hash == -5429687868784360625L) {
            opnum = 4;
         } else if (hash == -8657685464321818155L) {
            opnum = 5;
         } else if (hash == 6317426352426061961L) {
            opnum = 6;
         } else if (hash == -8178538797447915782L) {
            opnum = 7;
         } else if (hash == -655133571095751763L) {
            opnum = 8;
         } else if (hash == 2628989178269643499L) {
            opnum = 9;
         } else if (hash == 2242413810699889706L) {
            opnum = 10;
         } else {
            throw new UnmarshalException("invalid method hash");
         }
      } else {
         if (hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
      }
      
      ProjControl control = (ProjControl) remote;
      switch (opnum) {
         case 0: 
            call.releaseInputStream();
            int powerState = control.getPowerState();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeInt(powerState);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 1: 
            call.releaseInputStream();
            String descriptionText = control.getProjectorDescriptionText();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(descriptionText);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 2: 
            call.releaseInputStream();
            int sourceState = control.getSourceState();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeInt(sourceState);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 3: 
            call.releaseInputStream();
            int vMuteState = control.getVMuteState();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeInt(vMuteState);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 4: 
            call.releaseInputStream();
            String[] videoSources = control.getVideoSources();
            try {
               ObjectOutput out = call.getResultStream(true);
               out.writeObject(videoSources);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 5: 
            call.releaseInputStream();
            control.refreshStateInformation();
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 6: 
            call.releaseInputStream();
            control.setPowerOff();
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 7: 
            call.releaseInputStream();
            control.setPowerOn();
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 8: 
            call.releaseInputStream();
            control.setVideoMuteOff();
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 9: 
            call.releaseInputStream();
            control.setVideoMuteOn();
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         case 10: 
            int _videoSource;
            try {
               ObjectInput in = call.getInputStream();
               _videoSource = in.readInt();
            } catch (IOException e) {
               throw new UnmarshalException("error unmarshalling arguments", e);
            } finally {
               call.releaseInputStream();
            }
            control.setVideoSource(_videoSource);
            try {
               call.getResultStream(true);
            } catch (IOException e) {
               throw new MarshalException("error marshalling return", e);
            }
            break;
         default: 
            throw new UnmarshalException("invalid method number");
      }
   }

   public Operation[] getOperations()
   {
      return (Operation[]) operations.clone();
   }
}
