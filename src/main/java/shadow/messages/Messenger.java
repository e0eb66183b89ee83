package shadow.messages;

import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Vector;

public class Messenger {
   
   /**
    * Period in milliseconds between rescans of the personal repository for the REPs to send to.
    */
   static int updateTime = 5000;  //how often to check for PREP or local REPs
   /**
    * Milliseconds a written tuple is left in place before the sender tries to take it back.
    */
   static int waitTime = 2000;  //how long after sending, give up waiting for response
   
   /**
    * Delivery is inferred, not confirmed: a message counts as read only when the sender's own take
    * of it fails after waitTime, because a REP has already consumed it.
    */
   protected Thread worker;  //periodically update locations of PREP/local REPs
   protected String prName;  //name of personal REP
   protected String prUrl;   //url of personal REP
   
   public TupleSpace personalRep = null;
   public Vector locationReps = new Vector();  //local location REPs
   public Vector localPersonReps = new Vector();  //local personal REPs
   
   public Messenger(String prName, String prUrl)
   {
       // Both fields are set before the worker starts, since its first pass reads them.
       this.prName = prName;
       this.prUrl = prUrl;
       worker = new Thread(new Worker());
       // A daemon, so that it does not keep the process alive; interrupting it ends it.
       worker.setDaemon(true);
       worker.start();
   }
   
   public boolean sendToPersonal(Message msg)
   {
       boolean success = false;
       System.out.println("Messenger: sending to PREP: " + personalRep);
       if (personalRep != null)
       {
           // The returned ID is the only handle used to look for this exact tuple again.
           TupleID tid = null;
           try
           {
               tid = personalRep.write(msg.getActualTuple());
    
               try
               {
                   Thread.currentThread().sleep(waitTime);  //pause so PREP can respond
               }
               catch (InterruptedException e){}
                
               // If this take succeeds, nobody consumed the message, so it is pulled back out and
               // success stays false.
               personalRep.takeTupleById(tid);
           }
           catch (TupleSpaceException e)
           {
               // Only a failed take, not a failed write, means the PREP consumed the message.
               if (tid != null)
               {
                   System.out.println("Message received in personal Repository");
                   success = true;
               }
           }
       }
       return success;
   }

   public boolean sendToLocal(Message msg)
   {
      boolean success = false;
      // The worker replaces the shared vector rather than changing it, so this reference keeps
      // the list the IDs are written against.
      Vector reps = locationReps;
      if (reps.size() > 0)
      {
         // IDs are stored by index so the check loop below takes back the same tuple from each
         // space it was written to.
         TupleID[] tid = new TupleID[reps.size()];
         for(int i = 0; i < reps.size(); i++)
         {
            TupleSpace temp = (TupleSpace)reps.get(i);
            try
            {
               tid[i] = temp.write(msg.getActualTuple());
            }
            catch (TupleSpaceException e)
            {
               System.err.println("Messenger" + e);
            }
         }
         
         //sleep to give REPs a chance to respond

         try
         {
            // One shared wait covers every repository, so the call blocks about waitTime in total,
            // not once per space.
            Thread.currentThread().sleep(waitTime);
         }
         catch (InterruptedException e){}
         
         for(int i = 0; i < reps.size(); i++)
         {
            TupleSpace temp = (TupleSpace)reps.get(i);
            // A copy whose write failed was never sent, so it cannot have been read.
            if (tid[i] == null)
               continue;
            try
            {
               temp.takeTupleById(tid[i]);
            }
            catch (TupleSpaceException e)
            {
               //conditions: Tuple not found
               System.out.println("Message read in Local repository");
               // Any single repository consuming its copy is enough to report success.
               success = true;
            }
         }
       }
        
       return success;
   }

   public boolean sendToLocalPersons(Message msg)
   {
      boolean success = false;
      Vector reps = localPersonReps;
      if (reps.size() > 0)
      {
         TupleID[] tid = new TupleID[reps.size()];
         for(int i = 0; i < reps.size(); i++)
         {
            TupleSpace temp = (TupleSpace)reps.get(i);
            try
            {
               tid[i] = temp.write(msg.getActualTuple());
            }
            catch (TupleSpaceException e)
            {
               System.err.println("Messenger" + e);
            }
         }
         
         //sleep to give REPs a chance to respond

         try
         {
            Thread.currentThread().sleep(waitTime);
         }
         catch (InterruptedException e){}
         
         for(int i = 0; i < reps.size(); i++)
         {
            TupleSpace temp = (TupleSpace)reps.get(i);
            if (tid[i] == null)
               continue;
            try
            {
               temp.takeTupleById(tid[i]);
            }
            catch (TupleSpaceException e)
            {
               //conditions: Tuple not found
               System.out.println("Message read in Local repository");
               success = true;
            }
         }
       }
        
       return success;
   }
   
   //Send a message to the PREP, local REPs, and local PREPs and see if it is read.
   public boolean send(Message msg)
   {
       boolean success = false;
       
       // All writes happen before a single wait, and all checks after it, so every repository gets
       // the same waitTime to respond.
       TupleID prid = null;  //ID of PREP tuple
       TupleID[] rid = null;  //IDs of local REP tuples
       TupleID[] pid = null;  //IDs for local PREP tupes
       // These start empty so the check loops below do nothing when no copy was sent.
       Vector repVec = new Vector();  //local REPs
       Vector repPerVec = new Vector();  //local PREPs
       // The PREP check runs only if the write succeeded, so prid is set whenever it is used.
       boolean sentToPersonalRep = false;  //keep track of successful sending to PREP

        //send to PREP

       if (personalRep != null)
       {
           try
           {
               prid = personalRep.write(msg.getActualTuple());
               System.out.println("Id: " + prid);
               sentToPersonalRep = true;
           }
           catch (TupleSpaceException e)
           {
               System.out.println("Exception: " + e);
           }
       }

        //send to local REPs

       if (locationReps.size() > 0)
       {
           // The worker replaces the shared vector rather than changing it, so this reference
           // keeps the list the IDs were written against.
           repVec = locationReps;
           rid = new TupleID[repVec.size()];
           for(int i = 0; i < repVec.size(); i++)
           {
               TupleSpace temp = (TupleSpace)repVec.get(i);
               try
               {
                  rid[i] = temp.write(msg.getActualTuple());
               }
               catch (TupleSpaceException e)
               {
                  System.err.println("Messenger" + e);
               }
            }
        }
        
        //send to local PREPs
        
        if (localPersonReps.size() > 0)
        {
            repPerVec = localPersonReps;
            pid = new TupleID[repPerVec.size()];
            for (int i = 0; i < repPerVec.size(); i++)
            {
                TupleSpace temp = (TupleSpace)repPerVec.get(i);
                try
                {
                    pid[i] = temp.write(msg.getActualTuple());
                }
                catch (TupleSpaceException e)
                {
                    System.err.println("Messenger" + e);
                }
            }
        }
       
       //sleep to give REPs a chance to respond

       try
       {
          Thread.currentThread().sleep(waitTime);
       }
       catch (InterruptedException e){}
       
       //check if message was read in PREP
       
       if (sentToPersonalRep)
       {
           try
           {
               System.out.println("Looking for: " + prid);
               personalRep.takeTupleById(prid);
           }
           catch (TupleSpaceException e)
           {
               //conditions: Tuple not found
               System.out.println("Message received in personal Repository");
               System.out.println("Expected exception: " + e);
               // A failed take means the PREP consumed the tuple during the wait.
               success = true;
           }
       }
          
       //check if messgae was read in local REPs
        
       for(int i = 0; i < repVec.size(); i++)
       {
          TupleSpace temp = (TupleSpace)repVec.get(i);
          // A copy whose write failed was never sent, so it cannot have been read.
          if (rid[i] == null)
             continue;
          try
          {
             temp.takeTupleById(rid[i]);
          }
          catch (TupleSpaceException e)
          {
             //conditions: Tuple not found
             System.out.println("Message read in Local repository");
             success = true;
          }
       }
       for (int i = 0; i < repPerVec.size(); i++)
       {
           TupleSpace temp = (TupleSpace)repPerVec.get(i);
           if (pid[i] == null)
               continue;
           try
           {
               temp.takeTupleById(pid[i]);
           }
           catch (TupleSpaceException e)
           {
               //conditions: Tuple not found
               System.out.println("Message read in Local repository");
               success = true;
           }
       }
       return success;        
   }

   public void getFromPersonal(Message msg)
   {
   
   
   }
   
   public void getFromLocal(Message msg)
   {
   
   
   }
   
   public void get(Message msg)
   {
   
   }
   
// Periodically update locations of personal REP, local message REPs,
// and local personal REPs.  In this way, REPs can be switched easily
// in case the currently used one goes down.

   class Worker implements Runnable
   {
       public void run()
       {           
           // Each pass builds fresh vectors and assigns them whole, so senders see either the old
           // lists or complete new ones. If an exception stops a pass, the entries found before it
           // are still assigned.
           for (;;)
           {
              Vector locVect = new Vector();
              Vector perVect = new Vector();
              
              try
              {
                  // The PREP is reopened every pass so a replacement repository under the same
                  // name and URL is picked up.
                  personalRep = new TupleSpace(prName, prUrl);
                  System.out.println("Worker: PREP:" + personalRep);

                  if (personalRep != null) //if PREP exists
                  {
                   //update the locations of local REPs
                   
                   Message locationTemplate = new LocationMessage();
                   SuperTuple tupList = personalRep.scan(locationTemplate.getTemplateTuple());
                   if (tupList.numberOfFields() > 0)
                   {
                       for(int x = 0; x < tupList.numberOfFields(); x++)
                       {
                           Message tmpMsg = new Message((Tuple)tupList.getField(x).getValue());
                           TupleSpace tmpSpace = new TupleSpace((String)tmpMsg.getFieldValue(LocationMessage.LOCATION_NAME), (String)tmpMsg.getFieldValue(LocationMessage.LOCATION_URL));
                           if (tmpSpace != null)
                           {
                               locVect.add(tmpSpace);
                               
                               
                               //also update locations of local PREPs
                               
                               PersonMessage personTemplate = new PersonMessage();
                               // Local PREPs are discovered through each local REP, not through
                               // the PREP itself.
                               SuperTuple tList = tmpSpace.scan(personTemplate.getTemplateTuple());
                               if (tList.numberOfFields() > 0)
                               {
                                   for (int j = 0; j < tList.numberOfFields(); j++)
                                   {
                                       Message message = new Message((Tuple)tList.getField(j).getValue());
                                       TupleSpace tSpace = new TupleSpace((String)message.getFieldValue(PersonMessage.PERSONAL_REP_NAME), (String)message.getFieldValue(PersonMessage.PERSONAL_URL));
                                       if (tSpace != null)
                                       {
                                           perVect.add(tSpace);
                                       }
                                   }
                               } 
                           }  
                       }  
                    }
                }
             } 
             catch (TupleSpaceException e)
             {
                 System.err.println("Messenger: " + e);
             }
             
             //update locations
             
             locationReps = locVect;
             localPersonReps = perVect;
             
             //sleep for a bit before checking again

             try
             {
                Thread.currentThread().sleep(updateTime);
             }
             catch (InterruptedException e){ return; }

           }
        }
    }
}
