package se.su.dsv.martinj.shadowapi.messages;

import shadow.messages.PersonSensorMessage;

/**
 * The API's name for a reference to a personal repository: the person descriptor that the shadow
 * repositories write (PersonSensorMessage).
 */
public class PersonContextReference extends PersonSensorMessage {

	public static Integer PERS_CONTEXT_REF = PERS_SENSOR_MESSAGE;
}
