package se.su.dsv.martinj.shadowapi;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of dummy queries only meant for development and
 * preliminary demo purposes, returning fixed values.
 */
public class ShadowAPIDummy implements ShadowAPIInterface
{
	/**
	 * Holds every service passed to addService or updateService. All three service queries return
	 * its contents whatever keys are given.
	 */
	protected Set sidSet = null;
	
	/**
	 * Default constructor
	 *  
	 * @param context Context server name (ignored)
	 * @param path URL of the context server (ignored)
	 */
	public ShadowAPIDummy(String context, URL path) 
	{
		sidSet = new HashSet();
	}
	
	/**
	 * Returns an array of strings specifying the different projects
	 * the user has.
	 * 
	 * @return
	 * 	{ "alpha", "beta", "gamma" }
	 */
	public String[] getProjects() 
	{
		return new String[] { "alpha", "beta", "gamma" };
	}
	
	public String[] getLocalPeople(String x, String y, String z)
	{
		return new String[] { "adam", "bettan", "calle", "doris", "lisa" };
	}
	
	public String[] getProjectMembers(String prj)
	{
		return new String[] { "calle", "johan", "lisa" };
	}
	
	public Object[] getLocalServiceIDs(String key1, String key2, String key3)
	{
		return sidSet.toArray();
	}

	/*
	 * Returns an array of objects, each representing one
	 * specific serviceID that has been added.
	 */
	public Object[] getUserServiceIDs(String lonesomeKey, String loserKey) 
	{
		return sidSet.toArray();
	}
	
	public Object[] getServiceIDs()
	{
		return sidSet.toArray();
	}
	
	public String[] getLocation(String prjKey, String userKey)
	{
		return new String[] { "anywhere" };
	}
	
	/**
	 * Description and expiration are ignored, and adding an equal object again still leaves one
	 * entry.
	 */
	public void addService(Object service, String descXML, long expirationTime)
	{
		sidSet.add(service);
	}
	
	public void updateService(Object service, String descXML, long expirationTime)
	{
		sidSet.add(service);
	}
	
	public void deleteService(Object service)
	{
		sidSet.remove(service);
	}

	/**
	 * No location state is kept, so entering and leaving have no effect.
	 */
	public void enterLocation(String locationKey)
	{
	}

	public void leaveLocation(String locationKey)
	{
	}
}
