/*
 * Runs a fixed sequence against ShadowAPI: it builds the host URL, registers three services,
 * updates one, waits ten seconds, then updates and deletes others and prints the returned service
 * IDs and their count.
 */
package se.su.dsv.martinj.shadowapi;

import java.net.URL;

public class Main {

	public static void main(String[] args) {

		URL url = null;
		try {
			url = new URL("http://shadow-host.example");
		}
		catch (Exception e) {
			System.out.println(e);
		}

		System.out.println(url.getHost());

		ShadowAPI api = new ShadowAPI("Alex", url);

		api.addService("Service47", null, 1000);
		api.addService("Service23", null, 7000);
		api.addService("Service123", null, -1);

		api.updateService("Service4", null, 2000);

		try {
			Thread.currentThread().sleep(10000);
		}
		catch (Exception e) {
			System.out.println(e);
		}

		api.updateService("Service1", null, -1);
		api.updateService("Service3", null, -1);

		api.deleteService("Service1");

		Object[] serviceIDs = api.getServiceIDs();

		// Reading indexes 0 to 2 needs at least three IDs in the returned array.
		System.out.println((String)serviceIDs[0]);
		System.out.println((String)serviceIDs[1]);
		System.out.println((String)serviceIDs[2]);

		System.out.println(serviceIDs.length);
	}

}
