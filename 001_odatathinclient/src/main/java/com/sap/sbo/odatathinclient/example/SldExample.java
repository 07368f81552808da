package com.sap.sbo.odatathinclient.example;

import com.sap.sbo.odatathinclient.LoginModule;
import com.sap.sbo.odatathinclient.ODataClientManager;
import com.sap.sbo.odatathinclient.ODataClientManagerFactory;
import com.sap.sbo.odatathinclient.format.FormatType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example of the OData client: logs in to the SLD by service token, lists the job services, adds
 * one, reads it back and deletes it. Usage: SldExample [service URL] [service token].
 */
public class SldExample {

	/**
	 * Logs in by calling the function LogonByServiceToken with the token.
	 */
	public static class ServiceTokenLogin implements LoginModule {
		private final String token;
		private boolean loggedIn = false;

		public ServiceTokenLogin(String token) {
			this.token = token;
		}

		@Override
		public void login(ODataClientManager ocm) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("Token", token);
			if (!Boolean.TRUE.equals(ocm.invokeFunction("LogonByServiceToken", parameters, Boolean.class))) {
				throw new RuntimeException("login failed, service token is not correct.");
			}
			loggedIn = true;
		}

		@Override
		public boolean isLogin() {
			return loggedIn;
		}

		@Override
		public void invalidate() {
			loggedIn = false;
		}
	}

	public static void main(String[] args) {
		String url = args.length > 0 ? args[0] : "http://localhost:8081/sld/sld0100.svc";
		String token = args.length > 1 ? args[1] : "sld-stand-in-token";
		ODataClientManager ocm = ODataClientManagerFactory.getLoginRequiredODataClientManager(url,
				FormatType.VERBOSE_JSON, new ServiceTokenLogin(token));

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
