package se.su.dsv.martinj.shadowapi.messages;

import shadow.messages.LocationSensorMessage;

/**
 * The API's name for a reference to a local repository: the location descriptor that the shadow
 * repositories write (LocationSensorMessage).
 */
public class LocationContextReference extends LocationSensorMessage {

	public static Integer LOC_CONTEXT_REF = LOC_SENSOR_MESSAGE;
}
