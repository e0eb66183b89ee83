/*
 * Keeps only the most credible location reading in a personal tuple space. Each constructor starts
 * a Worker thread that calls manageSensorData and then sleeps ten seconds, in a loop.
 * manageSensorData gets a current timestamp from the space, scores each reading with calcCF and
 * passes the losers to removeObsoleteLocations. That method deletes the losers from the personal
 * space and, if it can read the person's tuple, deletes that tuple from each loser's local space.
 * scanForLocations and printLocations only read the same readings.
 */
package shadow.proxy;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import shadow.ConfigValues;
import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;

//  Scans personal repository for sensor data
//  Calculates person's current location in terms of best guess
//  Removes obsolete sensor data from personal repository


public class ContextModule
{
	public String personalRepName;
	public String personalRepUrl;
   	/**
   	 * Worker starts itself in its constructor, so building a ContextModule is enough to begin the
   	 * loop; any exception, including an interrupt during the sleep, is swallowed and the loop
   	 * carries on.
   	 */
   	public static class Worker extends Thread
    {
      private final ContextModule contextModule;
      
      public Worker(ContextModule contextModule)
      {
          this.contextModule = contextModule;
          start();
      }
   
      public void run()
      {
          while(true)
          {
        		try
        		{
        			this.contextModule.manageSensorData();
        			Thread.currentThread().sleep(10000);
        		}
                catch(Exception e){};
          }
      }
    }
	
	public ContextModule()
	{
        personalRepName = ConfigValues.PERSONAL_REP_NAME;
		personalRepUrl = ConfigValues.PERSONAL_URL;
        // The Worker is created after both fields are set, because its run reads them at once
        // through manageSensorData.
        new Worker(this);
	}
	
	public ContextModule(String name, String url)
	{
		personalRepName = name;
		personalRepUrl = url;
        new Worker(this);
	}
	
	/**
	 * Confidence falls linearly to zero over one day (86,400,000 ms) of age: a 0.8 reading taken
	 * 12 hours before timestamp scores 0.8 × (1 − 0.5) = 0.4, and readings older than a day score
	 * below zero. A reading whose confidence field fails scores −100, which still beats the
	 * starting best of −9999.9.
	 */
	private double calcCF(Tuple sensorData, long timestamp)
	{
	    long decayTime = 86400000;
	    double cf = -100.0;
	    try
	    {
	    	double sensorCF = ((Double)sensorData.getField(LocationSensorMessage.CONFIDENCE).getValue()).doubleValue();
	    	cf = sensorCF * (1 - ((timestamp - sensorData.getTimeStamp())/(double)decayTime) );
	    	
	    }
	    catch(Exception e)
	    { System.out.println(e);}
	    return cf;
	}
	
	private void removeObsoleteLocations(Vector locations, TupleSpace pRep) 
	{
		System.out.println("Method: removeObsoleteLocations");
		// personTuple stays null if the read fails, which skips only the local-space deletions;
		// the sensor tuples are still deleted from pRep.
		Tuple personTuple = null;
		try
		{
		    PersonSensorMessage pRepMsg = new PersonSensorMessage ();
			personTuple = pRep.read(pRepMsg.getTemplateTuple());
	    }
		catch(TupleSpaceException e)
		{
			System.out.println("ContextModule: Unable to read PersonalSensorMessage from pRep: " + e);
		}
	

		for (Enumeration e=locations.elements();e.hasMoreElements(); )
		{
			// The tuple's LOCAL_REP_NAME and LOCAL_URL fields name the local space from which
			// personTuple is deleted.
			SuperTuple tup = (Tuple) e.nextElement();
			
			if(personTuple != null)
			{
				try
				{
			    	   String localName = (String) tup.getField(LocationSensorMessage.LOCAL_REP_NAME).getValue();
			    	   String localUrl = (String) tup.getField(LocationSensorMessage.LOCAL_URL).getValue();
			    	   
				   	   TupleSpace localRep = new TupleSpace(localName, localUrl);
					 
					   System.out.println("removing obsolete person link" + personTuple);
					   
					try
					{
						localRep.delete(personTuple);
						
					}
					catch(TupleSpaceException d)
					{
						System.out.println( "ContextModule:removeObsoleteLocations: " + d);
					}
				}
				catch(TupleSpaceException f)
				{
					System.out.println( "ContextModule:removeObsoleteLocations: " + f);
				}
			}
			//-------------------
			//remove obsolete sensor data
			//-------------------
			System.out.println( "removing obsolete locations" + tup);
			
		    try 
            {
                pRep.delete(tup);
                
            }
            catch(TupleSpaceException d)
            {
                System.out.println( "ContextModule:removeObsoleteLocations: " + d);
            }
           
		}
	}
	

	//keep only the best location in the pRep; returns the timestamp check tuple
	public Tuple manageSensorData()
	{		
		Tuple ts = null;
		try
		{
			//retrieve ctxt data from pRep
			TupleSpace pRep = new TupleSpace(personalRepName, personalRepUrl);
		
			//write timestamp and get it back to make sure timestamp of current time
			ts = new Tuple("TimestampCheck", "null");
			// Writing and then taking back a marker tuple yields a timestamp assigned by the
			// space, so calcCF measures ages against the space's own time rather than this
			// machine's.
			pRep.write(ts);
			long timestamp = pRep.take(ts).getTimeStamp();
		
			//scan for 'location tuples'
			 
			 LocationSensorMessage lsm = new LocationSensorMessage();
			 SuperTuple sensorTuples = pRep.scan(lsm.getTemplateTuple());
			
			 Vector removeObsoleteLocations = new Vector();
			 Tuple bestTuple = null;
			 // Single pass with a running best. With scores 0.3, 0.5, 0.2, the 0.3 becomes best,
			 // then 0.5 replaces it and 0.3 is queued for removal, then 0.2 is queued. A score
			 // equal to the best is queued, so the first of equal scores is the one kept.
			 double bestCF = -9999.9;
			 double newCF;
			 
			 if (sensorTuples != null)
			 {
	   			Enumeration s = sensorTuples.fields();
	   			while (s.hasMoreElements())
	   			{
					
					Tuple sensorTuple = (Tuple)((Field)s.nextElement()).getValue();
		 			newCF = calcCF(sensorTuple, timestamp);
		 			if(newCF > bestCF) 
		 			{
		     			//if we had a previous sensor tuple that is no longer best, we need to remove later
		     			if(bestTuple != null)
		     			{
		     				removeObsoleteLocations.add(bestTuple);
		     			}
		   				bestCF = newCF;
		     			bestTuple = sensorTuple;
		 			}
		 			else 
		 			{
		 				removeObsoleteLocations.add(sensorTuple);
		 			}
	   			}

				//remove all locations, except best location from pRep
				if (removeObsoleteLocations.size() > 0)
				{
					removeObsoleteLocations(removeObsoleteLocations, pRep);
				}
			}
		}
		catch(TupleSpaceException ee)
		{
			System.out.println( "TupleSpace Exception: " + ee.getMessage());
		}
		// Returns the marker tuple, or null only when connecting to the space threw before it was
		// built.
		return (ts);
	}	
	
	//search through Personal Repository and return a list of locations
	public List scanForLocations()
	{
		List locationList = new ArrayList();
		try{
			TupleSpace pRep = new TupleSpace(personalRepName, personalRepUrl);
			LocationSensorMessage lsm = new LocationSensorMessage();
			SuperTuple sensorTuples = pRep.scan(lsm.getTemplateTuple());
			// Any TupleSpaceException leaves the list empty, so callers cannot tell a failure from
			// a space with no readings.
			if (sensorTuples != null)
			{
				Enumeration s = sensorTuples.fields();
				while (s.hasMoreElements())
				{
					locationList.add((Tuple)((Field)s.nextElement()).getValue());					
				}
			}
		}
		catch(TupleSpaceException ee)
		{
			System.out.println( "TupleSpace Exception: " + ee.getMessage());
		}
		return(locationList);		
	}

	public List scanForPeopleAtLocation(LocationSensorMessage loc)
	{
	   //not implemented
	   return null;
	}
	
	/**
	 * Never returns: it prints each reading's id, description and confidence every five seconds.
	 * The cast holds because scanForLocations builds an ArrayList.
	 */
	public void printLocations() {
		while (true) {
			ArrayList locations = (ArrayList)scanForLocations();
			Iterator iterator = locations.iterator();
			while (iterator.hasNext()) {
				
			
				try
				{
					SuperTuple t = (Tuple)iterator.next();
			    
			
					System.out.println(t.getField(LocationSensorMessage.LOCATION_ID).getValue());
					System.out.println(t.getField(LocationSensorMessage.LOCATION_DESCRIPTION).getValue());
					System.out.println(t.getField(LocationSensorMessage.CONFIDENCE).getValue());
					System.out.println("________________________________________________");
				}
				catch(TupleSpaceException ee)
				{
					System.out.println("TupleSpaceException: " + ee.getMessage());
				}
				
			}
			System.out.println("-------------------------------------------");
			System.out.println();
			try{
				Thread.currentThread().sleep(5000);
			}
			catch(Exception e){}
		}
		
	}
	
	/**
	 * Construction alone keeps the program alive, since the Worker thread is not a daemon.
	 */
	public static void main(String args[])
	{
		new ContextModule();
	}
	
}
