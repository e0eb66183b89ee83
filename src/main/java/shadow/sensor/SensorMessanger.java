package shadow.sensor;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;

import shadow.ConfigValues;
import shadow.messages.LocationSensorMessage;
import shadow.messages.Message;
import shadow.messages.PersonSensorMessage;

/**
 * This class provides the capability to send per-/location data, from 
 * repository to repository.
 * This is done by directly copy the "personal" rep to the global one.
  *
 **/
public class SensorMessanger {
       
    /**
     * default certainty factor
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
   * Initialises the Messanger class for a local representation
   * @param  lurl  The local repository's URL.
   * @param  lrep  The local repository's name.
   */
  public void locationSensor(String lurl, String lrep) {
      // Sends once with the default certainty 1.0.
      locationSensor(lurl,lrep,CERTF);
  }
  
  /**
   * A one-shot copy with no thread. The location descriptor from the given local repository goes
   * into the configured personal repository, and the person descriptor goes the other way.
   */
  public void locationSensor(String lurl, String lrep, double init) {
      
      // set variables
      this.certaintyFactor = init;
      
      // Reset instance
      this.pRep = null;
      // Reset so that a failed lookup cannot resend tuples from an earlier call.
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
          this.pRep = new TupleSpace(ConfigValues.PERSONAL_REP_NAME, ConfigValues.PERSONAL_URL);
      } catch (TupleSpaceException e) {
          System.out.println("TupleSpaceException: " +e.getMessage());
      }
      
      if (this.pRep != null){
          try {
              this.personData = pRep.read(new PersonSensorMessage().getTemplateTuple());
          } catch(TupleSpaceException e) {
              System.out.println("TupleSpaceException: " +e.getMessage());
          }
      }
      
      // start sending data
      if(this.pRep!= null && this.lRep!= null) {
          sendData();
	  TupleSpace.cleanup();
	  TupleSpace.cleanup();
      }
  }    
   
  /**
   * Initialises the Messageger class for a personal respresentation
   * @param  purl  The personal repository's URL.
   * @param  prep  The personal repository's name.
   */
  public void personSensor(String purl, String prep) {
      personSensor(purl,prep,CERTF);
  }
  
  /**
   * The mirror of locationSensor. The person repository is given, and the local repository comes
   * from the configuration.
   */
  public void personSensor(String purl, String prep, double init) {
      
      // set variables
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
      
      // start sending data
      if(this.pRep!= null && this.lRep!= null) {
          sendData();
	  TupleSpace.cleanup();
	  TupleSpace.cleanup();
      }
  }    
  
  /**
   * Each copy replaces earlier copies with the same type, name and URL, and expires after an hour
   * unless it is sent again.
   */
  public void sendData() {
      System.out.println("Sending locationData: "+this.locationData);
      System.out.println("Sending personData: "+this.personData);
      
      double curFact = this.certaintyFactor;
      int later = 0;
      
      if (this.pRep != null && this.lRep != null){
          
          if(this.locationData != null) {
              try {
                  locationData.setValue(LocationSensorMessage.CONFIDENCE, new Double(certaintyFactor));
                  // 60*60*1000 = 3,600,000 ms, which is one hour.
                  locationData.setExpire(60*60*1000); // hour expire time
                  
		  try {
		      //empty personal repository
		      String reponame = (String) locationData.getField(LocationSensorMessage.LOCAL_REP_NAME).getValue();
		      String repurl = (String) locationData.getField(LocationSensorMessage.LOCAL_URL).getValue();
		      // Removes only descriptors of this location, matched by type, name and URL. Other
		      // locations in the personal repository stay.
		      Tuple data = pRep.consumingScan( new AndQuery(
							    new IndexQuery(Message.MESSAGETYPE,
									   LocationSensorMessage.LOC_SENSOR_MESSAGE),
							    new AndQuery(
									 new IndexQuery(LocationSensorMessage.LOCAL_REP_NAME,reponame),
									 new IndexQuery(LocationSensorMessage.LOCAL_URL,repurl))));
		      
		  } catch (TupleSpaceException f) {
		      // ignore this exception since it is thrown if the repository was empty
		      System.out.println("Emptying already empty repository");
		  }
		  
                  // The write runs whether or not the removal above threw.
                  pRep.write(locationData); 
		  
              } catch (TupleSpaceException e) {
		  System.out.println("Tuple Space exception while writing to personal repository: ");
		  System.out.println(e.getMessage());
		  
              }
          }
      } else System.out.println("oups");
      
      if (personData != null){
          try {
              personData.setValue(PersonSensorMessage.CONFIDENCE, new Double(certaintyFactor));
              // The same one-hour expiry as the location copy.
              personData.setExpire(60*60*1000); // hour expire time
              
	      try {
		  //empty local repository
		  String reponame = (String) personData.getField(PersonSensorMessage.PERSONAL_REP_NAME).getValue();
		  String repurl = (String) personData.getField(PersonSensorMessage.PERSONAL_URL).getValue();
		  // Removes earlier copies of this person from the local repository, so resending replaces
		  // rather than duplicates.
		  Tuple data = lRep.consumingScan( new AndQuery(
							    new IndexQuery(Message.MESSAGETYPE,
									   PersonSensorMessage.PERS_SENSOR_MESSAGE),
							    new AndQuery(
									 new IndexQuery(PersonSensorMessage.PERSONAL_REP_NAME,reponame),
									 new IndexQuery(PersonSensorMessage.PERSONAL_URL,repurl))));
		  
	      } catch (TupleSpaceException f) {
		  // ignore this exception since it is thrown if the repository was empty
		  System.out.println("Emptying already empty repository");
	      }
	      
	      lRep.write(personData); 
	      
          } catch (TupleSpaceException e) {
	      System.out.println("Tuple Space exception while writing to local repository");
	      System.out.println(e.getMessage());
	      
          }
      }  
  }
}
/* end SensorMessanger */
