package shadow.sensor.ibutton;

import java.util.ArrayList;

import shadow.ConfigValues;
import shadow.sensor.SensorMessanger;

/**
 * DallasTouch - iButton aka Java communicator, requires the native library: libjava-ibutton.so
 */
public class Ibutton{
	
	// Loads the native library: libjava-ibutton.so
	static{
		System.loadLibrary("java-ibutton");
	}
	
	public static void main(String args[]){
		new Ibutton();
	}
        
        private native String getContent(String programname);
        private native String getContent(String programname, short port);
	
	public Ibutton(){
		String information="";
		String oldInformation="null";
		
		SensorMessanger sm=new SensorMessanger();
		
		System.out.println("iButton sensor started");
		int timeOut=0;
		
		while(true){
                        // Gets Ibutton information
                        information="";
                        // Port results are joined directly, so each must end with its own
                        // semicolon to be split.
                        for (int port=ConfigValues.IBUTTON_FIRST_PORT;port<=ConfigValues.IBUTTON_LAST_PORT;port++){
                            String result = getContent("SHDW",(short) port);
                            if (result!=null && !result.equals(""))
                                information+=result;
                            System.out.println("Reading from port: " + port);
                            System.out.println("Ibutton result: " + information);
                        }

			// Make sure we dont send the same information twice
			// Unchanged information is still resent once more than 300 rounds have passed
			if (!information.equals(oldInformation) || timeOut>300 ){
				// Sends the information
				ArrayList<String[]> info=parse(new ArrayList<String[]>(),information);
				for (int i=0;i<info.size();i++){
					String[] record = info.get(i);
					
					sm.personSensor(record[0],record[1]);
					// Reset only when a record is sent, so empty reads keep counting past 300.
					timeOut=0;
				}				
				oldInformation=information;
			}
			
			// Sleeps for a second
			try{
				// One-second rounds make the 300-round resend limit about five minutes.
				Thread.currentThread().sleep(1000);
			}catch(Exception e){}
			timeOut++;
		}
	}
	
	
	// Parses information for tags and id's
	public ArrayList parse(ArrayList al,String information){
		// Expects back-to-back "a,b;" records: "x,1;y,2;" gives [x,1] then [y,2]. Nonempty text
		// without a comma or semicolon makes substring throw.
		if (information.length()>0){
			String[] info=new String[2];
			info[0]=information.substring(0,information.indexOf(","));
			info[1]=information.substring(information.indexOf(",")+1,information.indexOf(";"));
			al.add(info);
			if (information.indexOf(";")!=information.lastIndexOf(";"))
				al=parse(al,information.substring(information.indexOf(";")+1));
		}
		
		return al;
	}
}
