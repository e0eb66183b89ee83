package shadow.messages;

/**
 * The Messenger's name for a location descriptor found in a personal repository: the same message
 * as LocationSensorMessage, with its name and URL fields under the names the Messenger reads.
 */
public class LocationMessage extends LocationSensorMessage {

	public static String LOCATION_NAME	= LOCAL_REP_NAME;
	public static String LOCATION_URL	= LOCAL_URL;
}
