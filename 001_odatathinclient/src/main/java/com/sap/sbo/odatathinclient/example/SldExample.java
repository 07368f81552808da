package com.sap.sbo.odatathinclient.example;

import com.sap.sbo.odatathinclient.ODataClientManager;
import com.sap.sbo.odatathinclient.ODataClientManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example of the OData client: logs in to the SLD by service token, lists the job services, adds
 * one, reads it back and deletes it. Usage: SldExample [service URL] [service token].
 */
public class SldExample {

	public static void main(String[] args) {
		String url = args.length > 0 ? args[0] : "http://localhost:8081/sld/sld0100.svc";
		String token = args.length > 1 ? args[1] : "sld-stand-in-token";
		ODataClientManager ocm = ODataClientManagerFactory.getODataClientManager(url);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Token", token);
		System.out.println("Logged in: " + ocm.invokeFunction("LogonByServiceToken", parameters, Map.class));

		List<Map> jobServices = ocm.query("JobServices", Map.class);
		System.out.println("Job services: " + jobServices);

		Map<String, Object> jobService = new HashMap<String, Object>();
		jobService.put("Name", "Example job service");
		jobService.put("Address", "example-host");
		Map added = ocm.addEntity("JobServices", jobService);
		String uri = "JobServices(" + added.get("ID") + ")";
		System.out.println("Added " + uri + ": " + ocm.getEntity(uri, Map.class));

		ocm.deleteEntity(uri);
		System.out.println("Deleted " + uri + "; job services now: " + ocm.query("JobServices", Map.class).size());
	}
}
