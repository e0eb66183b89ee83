package se.su.dsv.martinj.shadowapi;

/**
 * Implemented by ShadowAPI, backed by tuple space context servers, and by ShadowAPIDummy, which
 * returns fixed lists and keeps services in memory. In ShadowAPI the lookups resolve servers by
 * name in a chain: projects, then project members, then a user's locations, then the people at a
 * location. When a server name is not yet known, each method calls the level above to register it,
 * which is why project and user are passed along. A null result means the server could not be
 * found or scanned. An empty array means it was reached but held nothing matching. In ShadowAPI an
 * expiration of zero or less means the one-hour default.
 */
public interface ShadowAPIInterface
{
	/**
	 * Returns an array of strings specifying the different projects the
	 * user has. Used for finding the correct Project Context Server
	 * for a particular project. This method is typically used after having
	 * located a surrogate.
	 *
	 * @return An array of strings, each string representing one project
	 */
	public String[] getProjects();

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
	public String[] getLocalPeople(String project, String user, String location);

	/**
	 * Used for fetching a list of all members in a specific project
	 *
	 * @param project Project identifier
	 * @return Array of strings with members for that particular project
	 *         null if nothing is found
	 */
	public String[] getProjectMembers(String project);

	/**
	 * Returns all the services that a certain user has the opportunity
	 * to make use of when he/she is present at a specific location in a
	 * certain project.
	 *
	 * @param project Project identifier
	 * @param user User identifier
	 * @param location Location identifier
	 * @return A SENSIBLE object collection
	 */
	public Object[] getLocalServiceIDs(String project, String user, String location);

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
	public Object[] getUserServiceIDs(String project, String user);

	/**
	 * Returns all the services that the user has the opportunity to make use
	 * of, regardless of location and project.
	 * Used for getting everything available
	 *
	 * @return A SENSIBLE object collection
	 */
	public Object[] getServiceIDs();

	/**
	 * Used for finding the user's different locations. This method is typically
	 * used after having found the user from the Project Server or to
	 * verify that someone is still at a particular location.
	 *
	 * @param project Project identifier
	 * @param user User identifer
	 * @return An array of strings, each string representing one location
	 */
	public String[] getLocation(String project, String user);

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
	public void addService(Object serviceID, String description, long expiration);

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
	public void updateService(Object serviceID, String description, long expiration);

	/**
	 * Removes a certain service ID.
	 *
	 * @param serviceID Object specifying the service
	 */
	public void deleteService(Object serviceID);

   /**
    * Enters a location.
    *
    * @param locationKey - a key specifying a specific location
    */
   public void enterLocation(String locationKey);

   /**
     * Leaves a location.
     *
     * @param locationKey - a key specifying a specific location
     */
   public void leaveLocation(String locationKey);
}
