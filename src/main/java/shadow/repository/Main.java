/*
 * Starts an embedded TSpaces server on its own thread, then reads the server configuration file
 * and builds one repository for each block in it. A block is a keyword line (PERSONAL, LOCAL or
 * PROJECT) followed by name, description and id lines. For each block, a tuple space named after
 * the repository gets a message tuple that carries the local IP address as its URL and a
 * confidence of 1.0. PERSONAL blocks also start a ContextModule and a ShadowProxy, and LOCAL
 * blocks start a ShadowProxy. PROJECT blocks read a member file and link each member to the
 * project through ProjectAssociator.
 */
package shadow.repository;

import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.server.TSServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.RMISecurityManager;

import se.su.dsv.fk.shadowproxy.ShadowProxy;
import se.su.dsv.fk.util.Logger;

import shadow.messages.LocationSensorMessage;
import shadow.messages.PersonSensorMessage;
import shadow.messages.ProjectContextMessage;
import shadow.proxy.ContextModule;

public class Main{
    /**
     * This is the main method of Shadow server. It reads a text file from the
     * working directory and then initiates project repositories, person
     * repositories and other agents concerned with above.
     */
    
    public static void main(String[] args)
        {
            try 
            {
                TSServer server = new TSServer();
                new Thread(server, "TSServer").start();
                // Gives the server thread two seconds to come up before tuple spaces are opened
                // below; a failure here is only printed, and startup goes on.
                Thread.sleep(2000);
            } catch (Exception e) 
            {
                System.err.println("Exception:" + e);
            }
            
            String buff = null;
            BufferedReader file = null;
            String host = null;
            URL url = null;
            String fs = System.getProperty("file.separator");
            String user_dir = null;
            
            System.setSecurityManager(new RMISecurityManager());
            try
            { /* get local IP adress */
                // If the host lookup, URL or file opening fails, buff stays null, so the loop
                // below never runs and no repository is created.
                host = InetAddress.getLocalHost().getHostAddress();
                url = new URL("http://"+host);
                user_dir = System.getProperty("user.dir");
                file = new BufferedReader(new FileReader(user_dir+fs+"shadow"+fs+"ServerProperties.txt"));
                buff = file.readLine();
            } catch(Exception e) { System.out.println("Main: " + e ); };
            
            // A blank line or the end of the file ends processing, so each branch must leave buff
            // holding the next keyword line before it returns here.
            while(buff!=null && !buff.equals("")) 
            {
                System.out.println(buff);
                if (buff.equals("PERSONAL")){
                    try{
                        // The three lines after the keyword are read in a fixed order (name,
                        // description, id), so a block with a line missing shifts every later
                        // block.
                        buff = file.readLine();
                        PersonSensorMessage message = new PersonSensorMessage();
                        message.setFieldValue(PersonSensorMessage.PERSONAL_REP_NAME, buff);
                        message.setFieldValue(PersonSensorMessage.PERSON_DESCRIPTION, file.readLine());
                        message.setFieldValue(PersonSensorMessage.PERSON_ID, file.readLine());
                        message.setFieldValue(PersonSensorMessage.PERSONAL_URL, host);
			message.setFieldValue(PersonSensorMessage.CONFIDENCE, 1.0);
                        
                        // The repository's tuple space takes the name line as its name, and the
                        // written tuple lets other repositories find it.
                        TupleSpace prep = new TupleSpace(buff);
                        //used to show other repositories
                        prep.write(message.getActualTuple());
                        
                        ContextModule scp = new ContextModule(buff, host);
                        
			Logger logf = new Logger(".", "ShadowProxy");
			ShadowProxy shproxy = new ShadowProxy(true, logf, buff, url);
			System.out.println("Shadow proxy started, name:" + shproxy.getUser());
                        
                        // If an exception ends a block early, buff still holds whatever line was
                        // read last (such as the name), and the final else branch skips it as an
                        // unknown line.
                        buff = file.readLine();
                    } catch (Exception e ) { System.err.println("Exception:" + e);}
                } else if (buff.equals("LOCAL")){
                    //Loads location repository
                    try {
                        buff = file.readLine();
                        LocationSensorMessage message = new LocationSensorMessage();
                        message.setFieldValue(LocationSensorMessage.LOCAL_REP_NAME,buff);
                        message.setFieldValue(LocationSensorMessage.LOCATION_DESCRIPTION,file.readLine());
                        message.setFieldValue(LocationSensorMessage.LOCATION_ID,file.readLine());
                        message.setFieldValue(LocationSensorMessage.LOCAL_URL,host);
			message.setFieldValue(LocationSensorMessage.CONFIDENCE, 1.0);
                        TupleSpace lrep = new TupleSpace(buff);
                        //used to show other repositories
                        lrep.write(message.getActualTuple());
                                                
			Logger logf = new Logger(".", "ShadowProxy");
			ShadowProxy shproxy = new ShadowProxy(true, logf, buff, url);
                        
                        buff = file.readLine();
                        
                    }  catch (Exception e ) { System.err.println("Exception:" + e);}
                }else if (buff.equals("PROJECT")) {
                    //get project information
                    try {
                        buff = file.readLine();
                        ProjectContextMessage message = new ProjectContextMessage();
                        
                        message.setFieldValue(ProjectContextMessage.PROJECT_REP_NAME,buff);
                        message.setFieldValue(ProjectContextMessage.PROJECT_DESCRIPTION,file.readLine());
                        message.setFieldValue(ProjectContextMessage.PROJECT_ID,file.readLine());
                        message.setFieldValue(ProjectContextMessage.PROJECT_URL,host);
			message.setFieldValue(ProjectContextMessage.CONFIDENCE, 1.0);
                        
                        TupleSpace prep = new TupleSpace(buff);
                        //used to show other repositories
                        prep.write(message.getActualTuple());
                        // The project name is kept apart because buff is reused below for the next
                        // keyword line.
                        String proj = buff;
                        BufferedReader f = null;
                        String nameLine = null;
                        ProjectAssociator pa = null;
                        
                        try { /* Open the project file and load its member list */
                            
                            // The member file is shadow/<project>.txt under the working directory
                            // and holds pairs of lines: a member's repository name, then its URL.
                            f = new BufferedReader(new FileReader(user_dir+fs+"shadow"+fs+proj+".txt"));
                            nameLine = f.readLine();
                            pa = new ProjectAssociator(proj, host);
                            
                        } catch(Exception e) { System.out.println("Unable to open/find project file: " + e ); };
                        
                        while(nameLine!=null && !nameLine.equals("")) {
                            
                            // each member is a name line followed by a url line
                            String userName = nameLine;
                            // A member name with no URL line after it gives a null URL.
                            String memberUrl = f.readLine();
                            System.out.println("name "+userName+" url: "+memberUrl);
			    TupleSpace tstest;
                            try {
				// Opening the member's tuple space here is only a check: a failure is printed and
				// the association below is still attempted.
				tstest = new TupleSpace(userName, memberUrl);
                            } catch(Exception e) { System.out.println("test: " + e ); };
                            // Copies the member's person tuple into the project repository and the
                            // project tuple into the member's repository, replacing any earlier
                            // copy.
                            pa.associatePerson(userName, memberUrl);
                            nameLine = f.readLine();   
                        } 
                        if (f != null) f.close();
                        
                        buff = file.readLine();
                        
                    } catch (Exception e ) { System.err.println("Exception:" + e);}
                } else {
                    try {
                        // Any other non-empty line is skipped by reading the next one.
                        buff = file.readLine();
                    } catch (Exception e ) { System.err.println("Exception:" + e);}
                }
            } /* end while */
            try { if (file != null) file.close(); } catch(Exception e) { System.out.println("Main: " + e ); }
        } /* end main*/    
}/* end Main */
