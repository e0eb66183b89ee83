package shadow.messages;

import com.ibm.tspaces.Tuple;

/**
 * Describes a local (location) repository: its name and host, the location it stands for and how
 * sure the sender is. Every local repository holds one of itself; sensors copy it into personal
 * repositories.
 */
public class LocationSensorMessage extends Message {

	public static Integer LOC_SENSOR_MESSAGE = new Integer(8931012);
	public static String LOCAL_REP_NAME		= "localRepName";
	public static String LOCATION_DESCRIPTION	= "locationDescr";
	public static String LOCATION_ID		= "locationID";
	public static String LOCAL_URL			= "localURL";
	public static String CONFIDENCE			= "confidence";

	public LocationSensorMessage() {
		setFieldValue(MESSAGETYPE,LOC_SENSOR_MESSAGE);

		addField(LOCAL_REP_NAME,String.class);
		addField(LOCATION_DESCRIPTION,String.class);
		addField(LOCATION_ID,String.class);
		addField(LOCAL_URL,String.class);
		addField(CONFIDENCE,Double.class);
	}

	public Tuple getActualTuple() {
		Tuple tb = super.getActualTuple();
		setFormalFieldValue(LOCAL_REP_NAME,NULL_STRING);
		setFormalFieldValue(LOCATION_DESCRIPTION,NULL_STRING);
		setFormalFieldValue(LOCATION_ID,NULL_STRING);
		setFormalFieldValue(LOCAL_URL,NULL_STRING);
		setFormalFieldValue(CONFIDENCE,new Double(0));
		return tb;
	}
}
