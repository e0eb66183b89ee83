package shadow.repository;

import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;

import shadow.messages.Message;
import shadow.messages.PersonSensorMessage;
import shadow.messages.ProjectContextMessage;

/**
 * This class provides the capability to connect a person with a project.
 * 
 * This is done by copying the "personal" representation of a person to the 
 * project repository and the project context message of that project to the
 * person's repository.
 * 
 **/
public class ProjectAssociator {
       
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
     * A tuple containing the current state of the project context message.
     */
    private Tuple projectData = null;
    
    /**
     * real certainty factor.
     */ 
    private double certaintyFactor;
    
    /**
     * Opens the project repository once. Every later association reuses it. If opening fails, lRep
     * stays null and no association ever sends anything.
     */
    public ProjectAssociator(String lrep, String url){
	// Preinitialize the project repository 
	try { 
	    lRep = new TupleSpace(lrep,url);
            
	} catch (TupleSpaceException e) {
	    System.out.println("Unable to create project TS: "+e.getMessage());
	}
    }

  /**
   * Initialises the class for association of a person and a project
   * @param  prep The person repository's name.
   * @param  purl The URL of the person repository's name
   */
  public void associatePerson(String prep, String purl) {
      // Associates with the default certainty factor 1.0.
      associatePerson(prep,purl,CERTF);
  }
  
  /**
   * Links one person to the project. Call once per member. Only person-specific state is reset,
   * and the project descriptor is read again on every call.
   */
  public void associatePerson(String prep, String purl, double init) {
      
      // set variables
      this.certaintyFactor = init;
      
      // Reset instance
      this.pRep = null;
      // Cleared so that a failed lookup cannot resend the previous member's tuples.
      this.personData = null;
      this.projectData = null;
      
      //get personal repository
      try{
          this.pRep = new TupleSpace(prep,purl);
      } catch (TupleSpaceException e) {
	  System.out.println("Unable to open target person rep: "+e.getMessage());
    }
      
      //get person tuple from personal repository
      if (pRep != null){
          try {
              // The template matches any person descriptor. The first match is taken, so the
              // repository should hold just one.
              this.personData = pRep.read(new PersonSensorMessage().getTemplateTuple());
          } catch(TupleSpaceException e) {
              System.out.println("TupleSpaceException: " +e.getMessage());
          }
      }
      
      //get project tuple from project repository
      if (lRep != null){
          try {
              this.projectData = lRep.read(new ProjectContextMessage().getTemplateTuple());
          } catch(TupleSpaceException e) {
              System.out.println("TupleSpaceException: " +e.getMessage());
          }
      }
      
      // start sending data
      if(this.pRep!= null && this.lRep!= null) sendData();
  }    
  
  /**
   * Writes the project descriptor into the person repository and the person descriptor into the
   * project repository. Each write first removes older copies that have the same name and URL, so
   * repeated association leaves one copy. Both tuples carry certaintyFactor as their confidence.
   */
  public void sendData() {
      System.out.println("Sending projectData: "+this.projectData);
      System.out.println("Sending personData: "+this.personData);
      
      double curFact = this.certaintyFactor;
      int later = 0;
      
      if (this.pRep != null && this.lRep != null){
          
          if(this.projectData != null) {
              try {
                  // This changes the held tuple itself, so projectData keeps the new confidence.
                  projectData.setValue(ProjectContextMessage.CONFIDENCE, new Double(certaintyFactor));
                  
		  try {
		      //empty personal repository
		      String reponame = (String) projectData.getField(ProjectContextMessage.PROJECT_REP_NAME).getValue();
		      String repurl = (String) projectData.getField(ProjectContextMessage.PROJECT_URL).getValue();
		      // Removes every project descriptor with this name and URL. Descriptors of other
		      // projects in the person repository stay.
		      Tuple data = pRep.consumingScan( new AndQuery(
							    new IndexQuery(Message.MESSAGETYPE,
									   ProjectContextMessage.PROJ_SENSOR_MESSAGE),
							    new AndQuery(
									 new IndexQuery(ProjectContextMessage.PROJECT_REP_NAME,reponame),
									 new IndexQuery(ProjectContextMessage.PROJECT_URL,repurl))));
		      
		  } catch (TupleSpaceException f) {
		      // ignore this exception since it is thrown if the repository was empty
		      System.out.println("Emptying already empty repository");
		  }
		  
		  // The write runs whether or not the removal above threw.
		  pRep.write(projectData); 
		  
              } catch (TupleSpaceException e) {
		  System.out.println("Tuple Space exception while writing to personal repository: ");
		  System.out.println(e.getMessage());
	      }
          }
      } else System.out.println("oups");
      
      if (personData != null){
          try {
              personData.setValue(PersonSensorMessage.CONFIDENCE, new Double(certaintyFactor));
	      try {
		  //empty local repository
		  String reponame = (String) personData.getField(PersonSensorMessage.PERSONAL_REP_NAME).getValue();
		  String repurl = (String) personData.getField(PersonSensorMessage.PERSONAL_URL).getValue();
		  // Removes earlier copies of this person from the project repository before the write
		  // below.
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
/* end ProjectAssociator */
