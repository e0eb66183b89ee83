package shadow.sensor;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.Hashtable;

import shadow.ConfigValues;
import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;

/**
 * This class provides a beacon service for the Sensor that is communicating
 * with the system.
 * This is done by periodically copying the "personal" rep to the local
 * repository. To avoid empty repositories and to ensure that old locations no
 * longer will be considered in the sensory fusion process, the tuples are set
 * to expire after a certain time unless refreshed by the beacon.
 *
 **/
public class SensorBeacon implements Cloneable {
   
    /**
     * The length of the beacon in minutes.
     */
    private static int DURATION = 60;
    
    /**
     * The frequency with which the beacon is sent, in seconds.
     */
    private static int FREQ = 10;
    
    /**
     * certainty factor
     */ 
    private static double CERTF = 1.0;
        
    /**
     * The tupleSpace used as the personal repository.
     */
    private TupleSpace pRep = null;
    
    /**
     * The tupleSpace used as the Local repository.
     */ 
    private TupleSpace lRep = null;
    
    /**
     * A tuple containing the current state of the person representation.
     */
    private Tuple personData = null;
    
    /**
     * A tuple containing the current state of the location message.
     */
    private Tuple locationData = null;
       
    /**
     * certainty factor
     */ 
    private double certaintyFactor;
 
    /**
     * Minutes to end of service
     */
    private int minutesToEnd;
    
    /**
     * Time in seconds between updates of beacon
     */ 
    private int deltaTSecs;
    
    /**
     * Status flag for the beacon thread
     */ 
    private volatile boolean running = false;
   
    /**
     * Thread for the locationbeacon 
     */
    private Worker beacon = new Worker(this);
    
    /**
     * Hashtable for the personbeacons
     */
    private Hashtable beacons = new Hashtable();
    
    /**
     * Hashtable for the personbeacon flags
     */ 
    private Hashtable runFlags = new Hashtable();
    

  /**
   * Initialises the sensor beacon for a local representation with default 
   * values of one hour duration and broadcast frequency of 6 times a minute.
   * @param  lurl  The local repository's URL.
   * @param  lrep  The local repository's name.
   * @return whether the beacon started, i.e. both repositories were reached.
   */
  public boolean locationBeacon(String lurl, String lrep) {
        // Defaults: a 60-minute beacon, sent every 10 seconds, starting at certainty 1.0.
        return locationBeacon(lurl,lrep,DURATION,FREQ,CERTF);
  }
  
  /**
   * Restarts the location beacon. The old worker is stopped and joined first, so its cleanup
   * finishes before the shared fields are reset. Joining a worker that was never started returns
   * at once.
   */
  public boolean locationBeacon(String lurl, String lrep, int duration, int freq, double init) {
      
    try {
        this.beacon.owner.running = false;
        this.beacon.join();   
    } catch(InterruptedException e) {
        System.out.println("InterruptedExceprion: " +e.getMessage());
    }

      
      // Parameters
      this.minutesToEnd = duration;
      // freq is the number of seconds between sends, not a rate. The default of 10 gives six sends
      // a minute.
      this.deltaTSecs = freq; // delta time in secs
      this.certaintyFactor = init;
      
      // Reset instance
      this.pRep = null;
      // Reset so a failed lookup cannot reuse the previous beacon's tuples.
      this.lRep = null;
      this.personData = null;
      this.locationData = null;
      
      //get location rep
      try{
          this.lRep = new TupleSpace(lrep,lurl);
      } catch (TupleSpaceException e) {
          System.out.println("TupleSpaceException: "+e.getMessage());
      }
      
      //get location tuple from local repository
      if (lRep != null){
          try {
              this.locationData = lRep.read(new LocationSensorMessage().getTemplateTuple());
          } catch(TupleSpaceException e) {
              System.out.println("TupleSpaceException: " +e.getMessage());
          }
      }
      
      //get personal rep
      try{
          // The person side always comes from the configured personal repository.
          this.pRep = new TupleSpace(ConfigValues.PERSONAL_REP_NAME, ConfigValues.PERSONAL_URL);
      } catch (TupleSpaceException e) {
          System.out.println("TupleSpaceException: " +e.getMessage());
      }
      
      // pull the tuple from repository
      if (this.pRep != null){
          try {
              this.personData = pRep.read(new PersonSensorMessage().getTemplateTuple());
          } catch(TupleSpaceException e) {
              System.out.println("TupleSpaceException: " +e.getMessage());
          }
      }
      
     if(this.pRep != null && this.lRep != null) {  
      
	  // Start reporting thread
	  this.running = true;
	  // A fresh Worker is needed, because a Thread can be started only once.
	  this.beacon = new Worker(this);
	  this.beacon.start();
          System.out.println("new thread started");
      }
     return this.pRep != null && this.lRep != null;
  }    
   
    /**
   * Initialises the sensor beacon for a personal representation with default 
   * values of one hour duration and broadcast frequency of 6 times a minute.
   * @param  purl  The personal repository's URL.
   * @param  prep  The personal repository's name.
   * @return whether the beacon started, i.e. both repositories were reached.
   */
  public boolean personBeacon(String purl, String prep) {
        return personBeacon(purl,prep,DURATION,FREQ,CERTF);
  }
  
  /**
   * Person beacons are keyed by purl followed by prep. Example: purl "h1" and prep "p" give key
   * "h1p". A prior worker under the same key is joined before the fields are reset.
   */
  public boolean personBeacon(String purl, String prep, int duration, int freq, double init) {  
      
      // Stop prior reporting thread
      this.runFlags.put(purl.concat(prep),new Boolean(false));
      
      try {
	  Worker prior = (Worker)this.beacons.get(purl.concat(prep));
	  if (prior != null) {
	      prior.owner.running = false;
	      prior.join();
	  }
      } catch(InterruptedException e) {
	  System.out.println("InterruptedExceprion: " +e.getMessage());
      }
      
      // Parameters
      this.minutesToEnd = duration;
      this.deltaTSecs = freq; // delta time in secs
      this.certaintyFactor = init;
      
      // Reset instance
      this.pRep = null;
      this.lRep = null;
      this.personData = null;
      this.locationData = null;
      
      //get personal repository
      try {
          this.pRep = new TupleSpace(prep,purl);
      } catch (TupleSpaceException e) {
          System.out.println("TupleSpaceException: "+e.getMessage());
      }
      
      // pull the tuple from repository
      if (this.pRep != null){
          try {
              this.personData = pRep.read(new PersonSensorMessage().getTemplateTuple());
          } catch(TupleSpaceException e) {
              System.out.println("TupleSpaceException: " +e.getMessage());
          }
      }
      
      //get local repository
      try{
          // The location side always comes from the configured local repository.
          this.lRep = new TupleSpace(ConfigValues.LOCAL_REP_NAME, ConfigValues.LOCAL_URL);
      } catch (TupleSpaceException e) {
          System.out.println("TupleSpaceException: " +e.getMessage());
      }
      
      //get location tuple from local repository
      if (this.lRep != null){
          try {
              this.locationData = lRep.read(new LocationSensorMessage().getTemplateTuple());
          } catch(TupleSpaceException e) {
              System.out.println("TupleSpaceException: " +e.getMessage());
          }
      }
      
      if(this.pRep != null && this.lRep != null) {
      	  // Start reporting thread
	  this.running = true;
          this.runFlags.put(purl.concat(prep),new Boolean(true));
	  Worker beacontst = new Worker(this);
          beacontst.start();
          // Stored so that a later call with the same key can join this worker.
          this.beacons.put(purl.concat(prep), beacontst);
          System.out.println("new thread started");
	  
      }
      return this.pRep != null && this.lRep != null;
   }

    /**
     * This thread sends the beacon messages. 
     **/
    public static class Worker extends Thread {
        private SensorBeacon owner;
        /**
         * The worker runs on its own copy of the beacon's repositories, data, settings and running
         * flag, so that starting or stopping another beacon of the same SensorBeacon leaves it alone.
         */
        public Worker(SensorBeacon owner) {
            try {
                this.owner = (SensorBeacon)owner.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e.toString());
            }
        }
        /**
         * Each cycle refreshes the location descriptor in the personal repository and the person
         * descriptor in the local repository. When update with the held id throws, the tuple is
         * written anew and the id that write returns is used from then on.
         */
        public void run() {
            
            System.out.println("Worker locationData"+owner.locationData);
            System.out.println("Worker personData"+owner.personData);
            
            double curFact = owner.certaintyFactor;
            int later = 0;
            
            // No id until the first write returns one.
            TupleID llid = null;
            TupleID plid = null;
            // Runs until stopped or until the scheduled time reaches the duration. With the
            // defaults, 3600 s / 10 s gives 360 cycles.
            while (owner.running && ((owner.minutesToEnd*60) > (later*owner.deltaTSecs))) {
	      if (owner.pRep != null && owner.lRep != null){
		  
		  if(owner.locationData != null) {
		      try {
			  owner.locationData.setValue(LocationSensorMessage.CONFIDENCE, new Double(owner.certaintyFactor));
			  // The expiry is two intervals in ms (10 s gives 20000), so the tuple lapses unless
			  // the next cycle, which comes one interval and some processing later, refreshes it.
			  owner.locationData.setExpire(owner.deltaTSecs*2000); // Aging tuple factor (actual beacon)		  

			  plid = plid == null ? owner.pRep.write(owner.locationData) : owner.pRep.update(plid, owner.locationData);
		      } catch (TupleSpaceException e) {
			  try {
			      // Tuple does not exist so write it
			      plid = owner.pRep.write(owner.locationData); 
			  } catch (TupleSpaceException f) {
			      System.out.println("Tuple Space exception while writing to personal repository: ");
			      System.out.println(f.getMessage());
			  }			  
		      }
		  } else System.out.println("oups: Worker");
		  
		  if (owner.personData != null){
		      try {
			  owner.personData.setValue(PersonSensorMessage.CONFIDENCE, new Double(owner.certaintyFactor));
			  owner.personData.setExpire(owner.deltaTSecs*2000); // Aging tuple factor (actual beacon)
			  
			  llid = llid == null ? owner.lRep.write(owner.personData) : owner.lRep.update(llid, owner.personData);
		      } catch (TupleSpaceException e) {
			  try {
			      // Tuple does not exist so write it
			      llid = owner.lRep.write(owner.personData); 
			  } catch (TupleSpaceException f) {
			      System.out.println("Tuple Space exception while writing to local repository");
			      System.out.println(f.getMessage());
			  }			  
		      }
		  }  
	      }
	      // Sleeps deltaTSecs seconds in 100 ms steps (10 per second) and checks running at each
	      // step, so a stop takes effect within about 100 ms.
	      for (int j = 0; j < 10*owner.deltaTSecs && owner.running ; j++) {
		  try {
		      Thread.currentThread().sleep(100);
		  } catch (InterruptedException e) {}
	      }
	      later++;	
	      // The certainty falls linearly to zero over the duration. With 1.0, 10 s and 60 min it
	      // is about 0.9972 after one cycle, 0.5 after 180 cycles and 0 after 360.
	      owner.certaintyFactor = curFact*(1.0-(((double)later*owner.deltaTSecs/(owner.minutesToEnd*60.0)))); 
	      System.out.println("CF: "+owner.certaintyFactor);
	      
	      // remove entries from repositories once the beacon has been stopped
	      if( ! owner.running) {
		  // Once stopped, the worker deletes the tuples it wrote by id, and the loop then ends.
		  System.out.println("Cleaning up repositories");
		  // empty repositories
		  try {
		      if(owner.lRep != null && llid != null)			  
			  owner.lRep.deleteTupleById(llid);
		      if(owner.pRep != null && plid != null)
			  owner.pRep.deleteTupleById(plid); 
		  } catch(TupleSpaceException e) {
		      System.out.println("Tuple Space exception while cleaning up repositories (Sensor Beacon):");
		      System.out.println(e.getMessage());
		  }
	      }
			      
	    }
        }
    }
}
/* end SensorBeacon */
