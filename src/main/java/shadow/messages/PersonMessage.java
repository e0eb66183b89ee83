package shadow.messages;

/**
 * The Messenger's name for a person descriptor found in a local repository: the same message as
 * PersonSensorMessage.
 */
public class PersonMessage extends PersonSensorMessage {
}
