package se.su.dsv.martinj.shadowapi;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.query.AndQuery;
import com.ibm.tspaces.query.IndexQuery;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import se.su.dsv.martinj.shadowapi.messages.JiniServiceIDObject;
import se.su.dsv.martinj.shadowapi.messages.LocationContextReference;
import se.su.dsv.martinj.shadowapi.messages.Message;
import se.su.dsv.martinj.shadowapi.messages.PersonContextReference;
import se.su.dsv.martinj.shadowapi.messages.ProjectContextReference;

/**
 * This is the API that the client uses for identifying services and locating
 * the immediate neighbours of the service. It takes care of all the detailed
 * knowledge about different services and returns the result to the Service
 * Discovery component.
 */
public class ShadowAPI implements ShadowAPIInterface
{

	/**
	 * Defines the default expiration time for service ID:s in milliseconds.
	 */
	static long defaultExpirationTime = 60000 * 60; // Expires in an hour

	/**
	 * Defines the default expiration time for location object in milliseconds.
	 */
	static long defaultLocationExpirationTime = 60000 * 60 * 5; // Expires in 5 hours

	/**
	 * Stores the key to the user's context server.
	 */
	private TupleSpace myContext;

	/**
	 * Contains a key/value mapping between a string and an object reference.
	 * Used for supporting lookups of context servers based on their name. This
	 * table is updated by getContextServerKeys every time a reference to a
	 * context server is returned. The table is initialized with the content
	 * of the user's context server as this is where most searches originate.
	 */
	private Hashtable lookupTable = new Hashtable();

	/**
	 * Contains a key/value mapping between a service ID object and a tuple
	 * reference. Used for previous references to tuples from which service IDs
	 * were retrieved.
	 */
	private Hashtable serviceTable = new Hashtable();

	/**
	 * Gets set to TRUE when one of the context server references gets invalid.
	 * Only checked by the functions fetching a specific context server based
	 * on the server name.
	 */
	private boolean serverProblem = false;

	/**
	 * Constructor
	 *
	 * @param context Context server name
	 * @param host IP or DNS address of the user's context server
	 */
	public ShadowAPI(String context, String host)
	{
		// On failure only a message is printed; myContext stays null and the user's server is not
		// added to the lookup table.
		try
		{
			// Init myContext
			myContext = new TupleSpace(context, host);

			// Populate lookup table with my context server
			lookupTable.put(context, myContext);
			System.out.println("ShadowAPI successfully initialized");
		}
		catch (TupleSpaceException e)
		{
			System.out.println("Shadow access layer initialization failed");
		}
	}

	/**
	 * Constructor
	 *
	 * @param baseName String specifying the user's Context Server Base Name
	 * @param csBaseURL URL pointing to the user's Context Server
	 */
	public ShadowAPI(String baseName, URL csBaseURL)
	{
		// Only the host part of csBaseURL is used.
		try
		{
			// Init myContext
			myContext = new TupleSpace(baseName, csBaseURL.getHost());

			// Populate lookup table with my context server
			lookupTable.put(baseName, myContext);
			System.out.println("ShadowAPI successfully initialized");
		}
		catch (TupleSpaceException e)
		{
			System.out.println("Shadow access layer initialization failed");
		}
	}

	/**
	 * Returns an array of strings specifying the different projects the
	 * user has. Used for finding the correct Project Context Server
	 * for a particular project. This method is typically used after having
	 * located a surrogate.
	 *
	 * @return An array of strings, each string representing one project
	 */
	public String[] getProjects()
	{
		mess("Entering getProjects");
		TupleSpace sh;
		String[] retVal = null;
		sh = getMyContext();

		// Return array of project keys if init went ok
		if (sh != null)
		{
			try
			{
				Tuple allFields = sh.scan(new ProjectContextReference().getTemplateTuple());
				retVal = getContextServerKeys(allFields);
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Not able to scan Personal Server for projects");
				System.out.println(e);
				// Marks the connections as suspect, so the next getServerFromKey call reconnects
				// every server before answering.
				serverProblem = true;
			}
		}
		return retVal;
	}

	/**
	 * Used for fetching a list of all members in a specific project
	 *
	 * @param project Project identifier
	 * @return Array of strings with members for that particular project
	 *         null if nothing is found
	 */
	public String[] getProjectMembers(String project)
	{
		mess("Entering getProjectMembers");
		TupleSpace sh;
		String[] retVal = null;

		// Fetch project context server from lookup table
		sh = getServerFromKey(project);

		// If not found in lookup table, first do a getProjects
		// to populate the lookup table and then try again.
		if (sh == null)
		{
				// getProjects adds every project server listed for the user. A project not listed
				// there stays unresolved, and null is returned.
				getProjects();
				sh = getServerFromKey(project);
		}

		// Return array of people if context server not null
		if (sh != null)
		{
			try
			{
				Tuple allFields = sh.scan(new PersonContextReference().getTemplateTuple());
				retVal = getContextServerKeys(allFields);
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Not able to scan Project Server for People");
				System.out.println(e);
				serverProblem = true;
			}
		}
		return retVal;
	}

	/**
	 * Used for finding the user's different locations. This method is typically
	 * used after having found the user from the Project Server or to
	 * verify that someone is still at a particular location.
	 *
	 * @param project Project identifier
	 * @param user User identifer
	 * @return An array of strings, each string representing one location
	 */
	public String[] getLocation(String project, String user)
	{
		mess("Entering getLocation (proj, user)");
		TupleSpace sh;
		String[] retVal = null;

		// Fetch person context server from lookup table
		sh = getServerFromKey(user);

		// If not found in lookup table, first do a getProjectMembers
		// to populate the lookup table and then try again.
		if (sh == null)
		{
				// Person servers are registered only by listing project members, so this retry
				// finds the user only if the user belongs to the given project.
				getProjectMembers(project);
				sh = getServerFromKey(user);
		}

		// If context server founs, query it
		if (sh != null)
		{
			try
			{
				Tuple allFields = sh.scan(new LocationContextReference().getTemplateTuple());
				retVal = getContextServerKeys(allFields);
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Not able to scan Person Server for locations");
				System.out.println(e);
				serverProblem = true;
			}
		}
		return retVal;
	}

	/**
	 * This is the important method used for discovering overlaping users
	 * in a particular location. This method is typically used after having
	 * found that the target surrogate is at a certain location.
	 *
	 * @param project Project identifier
	 * @param user User identifier
	 * @param location Location identifier
	 * @return An array of strings, each representing one overlapping user
	 */
	public String[] getLocalPeople(String project, String user, String location)
	{
		mess("Entering getLocalPeople");
		TupleSpace sh;
		String[] retVal = null;

		// Fetch location context server from lookup table
		sh = getServerFromKey(location);

		// If not found in lookup table, first do a getlocation
		// to populate the lookup table and then try again.
		if (sh == null)
		{
				// Location servers are registered from the user's person server, so this retry
				// helps only for a location that server lists.
				getLocation(project, user);
				sh = getServerFromKey(location);
		}

		// Return array of people if context server not null
		if (sh != null)
		{
			try
			{
				Tuple allFields = sh.scan(new PersonContextReference().getTemplateTuple());
				retVal = getContextServerKeys(allFields);
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Not able to scan location server for persons");
				System.out.println(e);
				serverProblem = true;
			}
		}
		return retVal;
	}

	/**
	 * Returns all services that a certain user has tied with his/her presence
	 * in a specific project and location.
	 * Used for directly getting service IDs for a specific context
	 *
	 * @param project Project identifier
	 * @param user User identifier
	 * @return An array of arbitrary objects, each object specifying one
	 *         particular service ID
	 */
	public Object[] getUserServiceIDs(String project, String user)
	{
		mess("Entering getUserServiceIDs");

		TupleSpace userContextServer;
		Object[] result = null;

		// Fetch user context server from lookup table
		userContextServer = getServerFromKey(user);

		// If not found in lookup table, first do a getProjectMembers
		// to populate the lookup table and then try again
		if (userContextServer == null)
		{
			getProjectMembers(project);
			userContextServer = getServerFromKey(user);
		}

		// Return array of service IDs if context server not null
		if (userContextServer != null)
		{
			result = getServiceIDObjects(userContextServer);
		}

		return result;
	}

	/**
	 * Returns all the services that a certain user has the opportunity
	 * to make use of when he/she is present at a specific location in a
	 * certain project.
	 * Used for fetching service IDs tied with a certain location
	 *
	 * @param project Project identifier
	 * @param user User identifier
	 * @param location Location identifier
	 * @return A SENSIBLE object collection
	 */
	public Object[] getLocalServiceIDs(String project, String user, String location)
	{
		mess("Entering: getLocalServiceIDs");
		TupleSpace locationContextServer;
		Object[] result = null;

		locationContextServer = getServerFromKey(location);

		// If not found in lookup table, first do a getLocation
		// to populate the lookup table and then try again
		if (locationContextServer == null)
		{
			getLocation(project, user);
			locationContextServer = getServerFromKey(location);
		}

		if (locationContextServer != null)
		{
			result = getServiceIDObjects(locationContextServer);
		}

		return result;
	}

	/**
	 * Returns all the services that the user has the opportunity to make use
	 * of, regardless of location and project.
	 * Used for getting everything available
	 *
	 * @return A SENSIBLE object collection
	 */
	public Object[] getServiceIDs()
	{
		mess("Entering: ServiceIDs");
		Object[] result = null;
		TupleSpace tmpServer;
		// The set keeps each server name once. A person seen at several locations is therefore
		// scanned only once.
		HashSet serverSet = new HashSet();
		ArrayList serverList = new ArrayList();
		// Service IDs found on several servers are merged by equals and hashCode, so each appears
		// once in the result.
		HashSet retVal = new HashSet();

		tmpServer = getMyContext();

		if (tmpServer != null)
		{
			serverSet.add(tmpServer.getName());
			String[] locations = getMyLocation();
			if (locations != null)
			{
				for (int idx = 0; idx < locations.length; ++idx)
				{
					serverSet.add(locations[idx]);
					// This is the one-argument getLocalPeople, which falls back on the user's own
					// location list instead of a project.
					String[] people = getLocalPeople(locations[idx]);
					if (people != null)
					{
						for (int jdx = 0; jdx < people.length; ++jdx)
						{
							serverSet.add(people[jdx]);
						}
					}
				}
			}

			String[] allServers = new String[0];
			if (serverSet.size() != 0)
			{
				allServers = (String[]) serverSet.toArray(allServers);
			}
			mess("Alla servrar: " + allServers + "size: " + allServers.length);

			for (int idx = 0; idx < allServers.length; ++idx)
			{
				mess("allServers[" + idx + "]: " + allServers[idx]);

				tmpServer = getServerFromKey(allServers[idx]);
				// A server that reInit dropped from the lookup table is not found, and adds nothing.
				Object[] tmpResults = (tmpServer != null) ? getServiceIDObjects(tmpServer) : new Object[0];
				for (int jdx = 0; jdx < tmpResults.length; ++jdx)
				{
					retVal.add(tmpResults[jdx]);
				}
			}
			// The result is null only when the user's own server is not found; otherwise it is an
			// array, possibly empty.
			result = retVal.toArray();
		}
		return result;
	}

	/**
	 * Used for registering a service in a certain context. A service either
	 * applies to a particular user in a particular location or regardless of
	 * user of location.
	 * If the service previously has been registered, this method updates the
	 * expiration time.
	 *
	 * @param serviceID Object specifying the service
	 * @param description Description included in Service UI (formatted text)
	 * @param expiration Nuber of milliseconds for which the service ID and
	 *        associated decription should persist in the user's personal
	 *        tuple space (0 means default).
	 *
	 */
	public void addService(Object serviceID, String description, long expiration)
	{
		updateService(serviceID, description, expiration);

		return;
	}

	/**
	 * Used for updating the expiration time of a service ID and its
	 * associated service description.
	 *
	 * @param serviceID Object specifying the service
	 * @param description Description included in Service UI (formatted text)
	 * @param expiration Nuber of milliseconds for which the service ID and
	 *        associated decription should persist in the user's personal
	 *        tuple space (0 means default).
	 */
	public void updateService(Object serviceID, String description, long expiration)
	{
		TupleSpace evmShadowCxt;
		TupleID tupleRef;
		SuperTuple messageTuple;

		JiniServiceIDObject serviceIDMessage = new JiniServiceIDObject();
		// serviceID must be Serializable; any other object makes this cast throw
		// ClassCastException.
		serviceIDMessage.setFieldValue(JiniServiceIDObject.JINI_SERVICE_ID, (Serializable)serviceID);

		if (description != null)
		{
			serviceIDMessage.setFieldValue(JiniServiceIDObject.SERVICE_DESCRIPTION, description);
		}

		messageTuple = serviceIDMessage.getActualTuple();
		// Zero or a negative value falls back to defaultExpirationTime, 60000 * 60 = 3,600,000 ms
		// (one hour).
		if (expiration > 0)
		{
			messageTuple.setExpire(expiration);
		}
		else
		{
			messageTuple.setExpire(defaultExpirationTime);
		}

		evmShadowCxt = getMyContext();

		// serviceTable only knows tuples written by this instance. A service registered by another
		// instance, or before a restart, is written as a new tuple instead of updated.
		tupleRef = (TupleID) serviceTable.get(serviceID);
		mess("About to update service with ID:" + tupleRef);

		// Update the existing tuple if there is a previous reference,
		// otherwise, or if that tuple is gone (e.g. expired), create a new service tuple.
		// Nothing is done when the user's server is not found.
		if ((tupleRef != null) && (evmShadowCxt != null))
		{
			try
			{
				evmShadowCxt.update(tupleRef, messageTuple);
			}
			catch (TupleSpaceException tse)
			{
				System.out.println("Unable to update service on server: " + tse);
				tupleRef = null;
			}
		}
		if ((tupleRef == null) && (evmShadowCxt != null))
		{
			try
			{
				tupleRef = evmShadowCxt.write(messageTuple);
				// The tuple ID is recorded only after a successful write, so a failed write is
				// attempted again as a new write on the next call.
				serviceTable.put(serviceID, tupleRef);
			}
			catch (TupleSpaceException tse)
			{
				System.out.println("Unable to update or write service to server: " + tse);
			}

		}
	}

	/**
	 * Removes a certain service ID.
	 *
	 * @param serviceID Object specifying the service
	 */
	public void deleteService(Object serviceID)
	{
		TupleID tupleRef;
		TupleSpace evmShadowCxt;

		// Only services written through this instance have an entry here; for any other serviceID
		// the call does nothing.
		tupleRef = (TupleID) serviceTable.get(serviceID);
		mess("About to remove service with ID:" + tupleRef);

		evmShadowCxt = getMyContext();

		if ((tupleRef != null) && (evmShadowCxt != null))
		{
			try
			{
				evmShadowCxt.deleteTupleById(tupleRef);
				serviceTable.remove(serviceID);
			}
			catch (TupleSpaceException tse)
			{
				System.out.println("Service already removed: " + tse);
			}
		}
	}

	/**
	 * Registers the user and a location with each other. The location's own reference tuple is
	 * copied into the user's context server, and the user's person reference is copied into the
	 * location server, both with confidence 1.0. The location must already be in the lookup table,
	 * because no fallback lookup is made here.
	 */
	public void enterLocation(String locationServer)
	{
		mess("Entering enterLocation");
		SuperTuple curPerson = null;
		SuperTuple curLocation = null;
		// Default user environment.
		double localConfidence = 1;

		TupleSpace evmShadowCxt = getMyContext();
		TupleSpace locationCxt = getServerFromKey(locationServer);

		// Retreive references to the Personal Repository and Location
		// Repository

		if ((evmShadowCxt != null) && (locationCxt != null))
		{
			try
			{
				// Retreive references to the Location and Personal instances
				curLocation = locationCxt.read(new LocationContextReference().getTemplateTuple());
				curPerson = evmShadowCxt.read(new PersonContextReference().getTemplateTuple());
			}
			catch (TupleSpaceException e)
			{
				System.out.println("enterLocation:TupleSpaceException: " + e.getMessage());
				serverProblem = true;
			}

			if (curLocation != null)
			{
				// Add confidence fields to the location instance
				try
				{
					curLocation.setValue(LocationContextReference.CONFIDENCE, new Double(localConfidence));
					// Sets expiration to the default location expiration time.
					curLocation.setExpire(defaultLocationExpirationTime);

					String localName;
					String localURL;

					// Delete any and all old Location Object stored in the Personal Context
					try
					{
						localName = (String) curLocation.getField(LocationContextReference.LOCAL_REP_NAME).getValue();
						localURL = (String) curLocation.getField(LocationContextReference.LOCAL_URL).getValue();

						// Removes earlier copies that match type, name and URL, so repeated
						// entries do not pile up. This must run before the write below, or the new
						// tuple would match the same query and be consumed.
						evmShadowCxt.consumingScan(
							new AndQuery(
								new IndexQuery(Message.MESSAGETYPE, LocationContextReference.LOC_CONTEXT_REF),
								new AndQuery(
									new IndexQuery(LocationContextReference.LOCAL_REP_NAME, localName),
									new IndexQuery(LocationContextReference.LOCAL_URL, localURL))));
					}
					catch (TupleSpaceException e)
					{
						// If no objects were found, just continue
						System.out.println("Emptying already empty repository");
					}

					// Then write a new reference to the Current Location to the
					// Personal Repository
					evmShadowCxt.write(curLocation);
				}
				catch (TupleSpaceException e)
				{
					System.out.println("Tuple Space exception while writing to personal repository: ");
					System.out.println(e.getMessage());
				}
			}
		}
		else {
			System.out.println("enterLocation: context server is null ");
		}

		// curPerson is only set when both servers were found, so a missing server also leads to
		// the message below.
		if (curPerson != null)
		{
			// The person copy expires after 1000 * 60 * 60 = 3,600,000 ms (one hour). The location
			// copy above lives for defaultLocationExpirationTime, 60000 * 60 * 5 = 18,000,000 ms
			// (five hours).
			try
			{
				// Store in Local Repository
				curPerson.setValue(PersonContextReference.CONFIDENCE, new Double(localConfidence));
				// Sets expiration to one hour.
				curPerson.setExpire(1000 * 60 * 60);
				String localName;
				String localURL;

				try
				{
					// Delete any and all old User Objects stored in the locationCxt instance
					localName = (String) curPerson.getField(PersonContextReference.PERSONAL_REP_NAME).getValue();
					localURL = (String) curPerson.getField(PersonContextReference.PERSONAL_URL).getValue();

					// Use queries to find and delete old references to the same personal repository
					locationCxt.consumingScan(
						new AndQuery(
							new IndexQuery(Message.MESSAGETYPE, PersonContextReference.PERS_CONTEXT_REF),
							new AndQuery(
								new IndexQuery(PersonContextReference.PERSONAL_REP_NAME, localName),
								new IndexQuery(PersonContextReference.PERSONAL_URL, localURL))));
				}
				catch (TupleSpaceException e)
				{
					System.out.println("Emptying already empty repository");
				}

				// Write a new reference to the user to the Location Repository
				locationCxt.write(curPerson);
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Tuple Space exception while writing to local repository");
				System.out.println(e.getMessage());
			}
		}
		else
		{
			System.out.println("Unable to enter location");
		}

		return;
	}

	/**
	 * Consumes the location reference from the user's server and the user's reference from the
	 * location server, matching on type, name and URL as enterLocation does. Nothing is written
	 * back to either server.
	 */
	public void leaveLocation(String locationServer)
	{
		SuperTuple curPerson = null;
		SuperTuple curLocation = null;
		// Default user environment.
		double localConfidence = 1;

		TupleSpace evmShadowCxt = getMyContext();
		TupleSpace locationCxt = getServerFromKey(locationServer);

		// Retreive references to the Personal Repository and Location
		// Repository

		if ((evmShadowCxt != null) && (locationCxt != null))
		{
			try
			{
				// Retreive references to the Location and Personal instances
				curLocation = locationCxt.read(new LocationContextReference().getTemplateTuple());
				curPerson = evmShadowCxt.read(new PersonContextReference().getTemplateTuple());
			}
			catch (TupleSpaceException e)
			{
				System.out.println("TupleSpaceException: " + e.getMessage());
				serverProblem = true;
			}

			if (curLocation != null)
			{
				// Add confidence fields to the location instance
				try
				{
					curLocation.setValue(LocationContextReference.CONFIDENCE, new Double(localConfidence));
					// Sets expiration to the default location expiration time.
					curLocation.setExpire(defaultLocationExpirationTime);

					String localName;
					String localURL;

					// Delete any and all old Location Object stored in the Personal Context
					try
					{
						localName = (String) curLocation.getField(LocationContextReference.LOCAL_REP_NAME).getValue();
						localURL = (String) curLocation.getField(LocationContextReference.LOCAL_URL).getValue();

						evmShadowCxt.consumingScan(
							new AndQuery(
								new IndexQuery(Message.MESSAGETYPE, LocationContextReference.LOC_CONTEXT_REF),
								new AndQuery(
									new IndexQuery(LocationContextReference.LOCAL_REP_NAME, localName),
									new IndexQuery(LocationContextReference.LOCAL_URL, localURL))));
					}
					catch (TupleSpaceException e)
					{
						// If no objects were found, just continue
						System.out.println("Emptying already empty repository");
					}
				}
				catch (TupleSpaceException e)
				{
					System.out.println("Tuple Space exception while emptying personal repository: ");
					System.out.println(e.getMessage());
				}
			}
		}
		else {
			System.out.println("oups");
		}

		if (curPerson != null)
		{
			try
			{
				curPerson.setValue(PersonContextReference.CONFIDENCE, new Double(localConfidence));
				// Sets expiration to the default location expiration time.
				curPerson.setExpire(defaultLocationExpirationTime);
				String localName;
				String localURL;

				try
				{
					// Delete any and all old User Objects stored in the locationCxt instance
					localName = (String) curPerson.getField(PersonContextReference.PERSONAL_REP_NAME).getValue();
					localURL = (String) curPerson.getField(PersonContextReference.PERSONAL_URL).getValue();

					locationCxt.consumingScan(
						new AndQuery(
							new IndexQuery(Message.MESSAGETYPE, PersonContextReference.PERS_CONTEXT_REF),
							new AndQuery(
								new IndexQuery(PersonContextReference.PERSONAL_REP_NAME, localName),
								new IndexQuery(PersonContextReference.PERSONAL_URL, localURL))));
				}
				catch (TupleSpaceException e)
				{
					System.out.println("Emptying already empty repository");
				}
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Tuple Space exception while writing to local repository");
				System.out.println(e.getMessage());
			}
		}
		else
		{
			System.out.println("Unable to leave location");
		}

		return;
	}


	/**
	 * Returns a list of all of the user's different locations
	 *
	 * @return List of locations
	 */
	private String[] getMyLocation()
	{
		mess("Entering: getMyLocation");
		TupleSpace evmShadowCxt;
		String[] retVal = null;

		// Use getMyContext to fetch TupleSpace
		evmShadowCxt = getMyContext();

		// Return array of location if context server not null
		if (evmShadowCxt != null)
		{
			try
			{
				Tuple allFields = evmShadowCxt.scan(new LocationContextReference().getTemplateTuple());
				retVal = getContextServerKeys(allFields);
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Not able to scan Personal Server for locations");
				System.out.println(e);
				serverProblem = true;
			}
		}

		return retVal;
	}

	/**
	 * Returns a list of all users in the specified location
	 *
	 * @param locKey Key specifying the location context server
	 * @return List of all users in a certain location
	 */
	private String[] getLocalPeople(String locKey)
	{
		mess("Entering: getLocalPeople");
		TupleSpace sh;
		String[] retVal = null;

		// Fetch location context server from lookup table
		sh = getServerFromKey(locKey);

		// If not found in lookup table, first do a getlocation
		// to populate the lookup table and then try again.
		if (sh == null)
		{
				// The user's own location list registers every location server it names, whatever
				// project is involved.
				getMyLocation();
				sh = getServerFromKey(locKey);
		}

		// Return array of people if context server not null
		if (sh != null)
		{
			try
			{
				Tuple allFields = sh.scan(new PersonContextReference().getTemplateTuple());
				retVal = getContextServerKeys(allFields);
			}
			catch (TupleSpaceException e)
			{
				System.out.println("Not able to scan location for people");
				System.out.println(e);
				serverProblem = true;
			}
		}

		return retVal;
	}

	/**
	 * This method returns the stored service IDs for a specific
	 * location context.
	 *
	 * @param locationKey Key specifying the location context server
	 * @return Service IDs for the specified location context
	 */
	private Object[] getLocalServiceIDs(String locationKey)
	{
		// No fallback lookup is made, so the result is null unless the location was already
		// resolved.
		mess("Entering: getLocalServiceIDs");
		TupleSpace locationContextServer;
		Object[] result = null;

		locationContextServer = getServerFromKey(locationKey);

		if (locationContextServer != null)
		{
			result = getServiceIDObjects(locationContextServer);
		}

		return result;
	}

	/**
	 * Get service IDs registered for a certain user
	 *
	 * @param userKey Key for specifying which user context server to read service IDs from
	 * @return Array of service IDs registered for that particular user
	 */
	private Object[] getUserServiceIDs(String userKey)
	{
		mess("Entering: getUserServiceIDs");
		TupleSpace userContextServer;
		Object[] result = null;

		// Fetch user context server from lookup table
		userContextServer = getServerFromKey(userKey);

		// Return array of service IDs if context server not null
		if (userContextServer != null)
		{
			result = getServiceIDObjects(userContextServer);
		}

		return result;
	}

	// -------------- Private helper functions -----------------------

	/**
	 * Scans a Tuple and returns the context server keys for the different context servers who
	 * it belongs to.
	 *
	 * @param outer Tuple used for iterating over the context server keys.
	 * @return Array of strings with the context server keys
	 */
	private String[] getContextServerKeys(Tuple outer)
	{
		mess("Entering: getContextServerKeys");

		ArrayList contextServerKeys = new ArrayList();
		Enumeration fieldEnum = outer.fields();

		// Go trough all the fields of the input tuple
		while(fieldEnum.hasMoreElements())
		{
			// The scan returns one tuple whose fields each hold a whole matching tuple, so each
			// field value is unwrapped before its message type is read.
			Tuple inner = (Tuple) ((Field) fieldEnum.nextElement()).getValue();
			try
			{
				// The message type decides which name and URL fields hold the server's base name
				// and address. Any other type leaves both null, so the entry is skipped.
				Integer messageType = (Integer) inner.getField(Message.MESSAGETYPE).getValue();
				String csBaseName = null;
				String csBaseURL = null;

				// Set local vars 'csBaseName' and 'csBaseURL'
				// depending on the type of Message the inner tuple encapsulates.
				if (messageType.equals(PersonContextReference.PERS_CONTEXT_REF))
				{
					csBaseName = (String) inner.getField(PersonContextReference.PERSONAL_REP_NAME).getValue();
					csBaseURL = (String) inner.getField(PersonContextReference.PERSONAL_URL).getValue();
				}
				else if (messageType.equals(LocationContextReference.LOC_CONTEXT_REF))
				{
					csBaseName = (String) inner.getField(LocationContextReference.LOCAL_REP_NAME).getValue();
					csBaseURL = (String) inner.getField(LocationContextReference.LOCAL_URL).getValue();
				}
				else if (messageType.equals(ProjectContextReference.PROJ_CONTEXT_REF))
				{
					csBaseName = (String) inner.getField(ProjectContextReference.PROJECT_REP_NAME).getValue();
					csBaseURL = (String) inner.getField(ProjectContextReference.PROJECT_URL).getValue();
				}

				// Create an entry for that context server in the lookup table
				// if entry doesn't already exists (i.e. != null)
				if ((csBaseName != null) && (csBaseURL != null))
				{
					// A server name is connected only the first time it is seen. A later reference
					// with the same name but another URL reuses the existing connection. Every
					// name-based lookup in this class depends on entries added here.
					TupleSpace evmShadowCxt = (TupleSpace) lookupTable.get(csBaseName);
					if (evmShadowCxt == null)
					{
						evmShadowCxt = new TupleSpace(csBaseName, csBaseURL);
						lookupTable.put(csBaseName, evmShadowCxt);
					}

					// Add the context server key to the array
					if (evmShadowCxt != null)
					{
						contextServerKeys.add(csBaseName);
					}
				}
			}
			catch (TupleSpaceException e)
			{
				// Only the failing entry is skipped; the remaining fields are still processed.
				System.out.println("Failed to add TupleSpace to list: " + e);
			}
		}

		mess("getContextServerKeys, lookupTable" + lookupTable + "size " + lookupTable.size());
		mess("getContextServerKeys, list" + contextServerKeys + "size " + contextServerKeys.size());

		// When nothing matched, an empty array is returned rather than null. Callers return null
		// only when the server itself was not found or the scan failed.
		String[] retVal = new String[0];
		if (contextServerKeys.size() != 0)
		{
			retVal = (String[]) contextServerKeys.toArray(retVal);
		}

		return retVal;
	}

	/**
	 * Scans a context server for tuples containing Jini service IDs and then
	 * returns all of those as objects in an array.
	 *
	 * @param  blackBoard - Reference to the context server to be read
	 * @return Array of Objects, each of them a service ID
	 */
	private Object[] getServiceIDObjects(TupleSpace blackBoard)
	{
		ArrayList serviceIDs = new ArrayList();
		Serializable serviceIDObject = null;
		Tuple serviceTuple;
		Tuple allFields;
		Enumeration fieldEnum;

		try
		{
			// The space is checked on its server before scanning; if it no longer exists, an empty
			// array is returned.
			if (TupleSpace.exists(blackBoard.getName(), blackBoard.getServer())) {

				allFields = blackBoard.scan(new JiniServiceIDObject().getTemplateTuple());
				fieldEnum = allFields.fields();

				while (fieldEnum.hasMoreElements())
				{
					serviceTuple = (Tuple) ((Field) fieldEnum.nextElement()).getValue();
					serviceIDObject = (Serializable) serviceTuple.getField(JiniServiceIDObject.JINI_SERVICE_ID).getValue();
					// Tuples without a service ID value are left out of the result.
					if (serviceIDObject != null)
					{
						serviceIDs.add(serviceIDObject);
					}
				}
			}
		}
		catch (TupleSpaceException e)
		{
			System.out.println("Problem scanning JiniServiceIDObjects from server: " + e);
			// The flag makes the next getServerFromKey reconnect. IDs gathered before the
			// exception are still returned.
			serverProblem = true;
		}

		return serviceIDs.toArray();
	}

	/**
	 * Returns a reference to the user's context server, looked up
	 * by its name
	 *
	 * @return Reference to user's context server
	 */
	private TupleSpace getMyContext()
	{
		mess("Entering: getMyContext");
		TupleSpace evmShadowCxt = null;

		// myContext only supplies the name. The reference itself comes from the table, so after
		// reInit the reconnected instance is used. If construction failed, null is returned.
		if (myContext != null)
		{
			evmShadowCxt = getServerFromKey(myContext.getName());
		}

		return evmShadowCxt;
	}

	/**
	 * Returns a context server reference based on a key (i.e. base name)
	 *
	 * @param serverKey The user's context id
	 * @return The user's context server if it exists, otherwise null
	 */
	private TupleSpace getServerFromKey(String serverKey)
	{
		mess("Entering: getServerFromKey");
		TupleSpace csReference = null;

		csReference = (TupleSpace) lookupTable.get(serverKey);
		// Only this method acts on serverProblem, which failed scans elsewhere set. It first
		// cleans up all TupleSpace connections. It then opens a probe connection to the requested
		// server, and reInit rebuilds the whole lookup table. If the probe throws, the old
		// reference is returned and the flag stays set, so the next lookup tries again. A key not
		// in the table has nothing to probe, so null is returned and the flag stays set.
		if ((serverProblem == true) && (csReference != null))
		{
			try
			{
				TupleSpace.cleanup();
				new TupleSpace(csReference.getName(), csReference.getServer());
				reInit();
				csReference = (TupleSpace) lookupTable.get(serverKey);
			}
			catch (TupleSpaceException e)
			{
				mess("server still down");
			}
		}

		return csReference;
	}

	/**
	 * Debug message hook; currently discards the message.
	 *
	 * @param msg Debug message
	 */
	private void mess (String msg)
	{
	}

	/**
	 * Rebuilds lookupTable with a fresh TupleSpace for each entry, keyed by getName(). A server
	 * that cannot be reached is dropped from the new table. Lookups for it then return null, and
	 * the public methods fall back to registering it again from the level above. serverProblem is
	 * cleared as soon as any one server reconnects.
	 */
	private void reInit()
	{
		mess("Entering: reInit");

		Hashtable result = new Hashtable();
		TupleSpace oldServer;
		TupleSpace newServer;


		for (Enumeration e = lookupTable.elements(); e.hasMoreElements(); )
		{
			oldServer = (TupleSpace) e.nextElement();
			try
			{
				newServer = new TupleSpace(oldServer.getName(), oldServer.getServer());
				result.put(newServer.getName(), newServer);
				serverProblem = false;
			}
			catch (TupleSpaceException e2)
			{
				System.out.println("Unable to re-init contextserver: " + oldServer.getName());
			}
		}
		lookupTable = result;
	}
}
