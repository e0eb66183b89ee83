package shadow.messages;

import com.ibm.tspaces.Tuple;

/**
 * Describes a project repository: its name and host, the project it stands for and how sure the
 * sender is. Every project repository holds one of itself; the ProjectAssociator copies it into
 * the members' personal repositories.
 */
public class ProjectContextMessage extends Message {

	public static Integer PROJ_SENSOR_MESSAGE = new Integer(8931013);
	public static String PROJECT_REP_NAME		= "projectRepName";
	public static String PROJECT_DESCRIPTION	= "projectDescr";
	public static String PROJECT_ID			= "projectID";
	public static String PROJECT_URL		= "projectURL";
	public static String CONFIDENCE			= "confidence";

	public ProjectContextMessage() {
		setFieldValue(MESSAGETYPE,PROJ_SENSOR_MESSAGE);

		addField(PROJECT_REP_NAME,String.class);
		addField(PROJECT_DESCRIPTION,String.class);
		addField(PROJECT_ID,String.class);
		addField(PROJECT_URL,String.class);
		addField(CONFIDENCE,Double.class);
	}

	public Tuple getActualTuple() {
		Tuple tb = super.getActualTuple();
		setFormalFieldValue(PROJECT_REP_NAME,NULL_STRING);
		setFormalFieldValue(PROJECT_DESCRIPTION,NULL_STRING);
		setFormalFieldValue(PROJECT_ID,NULL_STRING);
		setFormalFieldValue(PROJECT_URL,NULL_STRING);
		setFormalFieldValue(CONFIDENCE,new Double(0));
		return tb;
	}
}
