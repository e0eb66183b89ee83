package shadow.messages;

import com.ibm.tspaces.Tuple;

/**
 * Describes a personal repository: its name and host, the person it stands for and how sure the
 * sender is. Every personal repository holds one of itself; sensors copy it into local and project
 * repositories.
 */
public class PersonSensorMessage extends Message {

	public static Integer PERS_SENSOR_MESSAGE = new Integer(8931011);
	public static String PERSONAL_REP_NAME		= "personalRepName";
	public static String PERSON_DESCRIPTION		= "personDescr";
	public static String PERSON_ID			= "personalID";
	public static String PERSONAL_URL		= "personalURL";
	public static String CONFIDENCE			= "confidence";

	public PersonSensorMessage() {
		setFieldValue(MESSAGETYPE,PERS_SENSOR_MESSAGE);

		addField(PERSONAL_REP_NAME,String.class);
		addField(PERSON_DESCRIPTION,String.class);
		addField(PERSON_ID,String.class);
		addField(PERSONAL_URL,String.class);
		addField(CONFIDENCE,Double.class);
	}

	public Tuple getActualTuple() {
		Tuple tb = super.getActualTuple();
		setFormalFieldValue(PERSONAL_REP_NAME,NULL_STRING);
		setFormalFieldValue(PERSON_DESCRIPTION,NULL_STRING);
		setFormalFieldValue(PERSON_ID,NULL_STRING);
		setFormalFieldValue(PERSONAL_URL,NULL_STRING);
		setFormalFieldValue(CONFIDENCE,new Double(0));
		return tb;
	}
}
