package se.su.dsv.martinj.shadowapi.messages;

import shadow.messages.ProjectContextMessage;

/**
 * The API's name for a reference to a project repository: the project descriptor that the shadow
 * repositories write (ProjectContextMessage).
 */
public class ProjectContextReference extends ProjectContextMessage {

	public static Integer PROJ_CONTEXT_REF = PROJ_SENSOR_MESSAGE;
}
