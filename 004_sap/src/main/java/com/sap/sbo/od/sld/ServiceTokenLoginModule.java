/*
 * Logs in by invoking the LogonByServiceToken function with the stored token, then records success
 * in a flag that invalidate clears.
 */
package com.sap.sbo.od.sld;

import com.sap.sbo.odatathinclient.LoginModule;
import com.sap.sbo.odatathinclient.ODataClientManager;

import java.util.HashMap;
import java.util.Map;

public class ServiceTokenLoginModule implements LoginModule {
	private boolean loggedIn = false;
	private final String serviceToken;

	public ServiceTokenLoginModule(String token) {
		serviceToken = token;
	}

	public void login(ODataClientManager clientManager) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Token", serviceToken);

		LoginResult result = clientManager.invokeFunction("LogonByServiceToken", parameters, LoginResult.class);

		// A null result counts as failure just like a false flag: both throw and leave loggedIn
		// unchanged.
		if (result != null && result.isLogonByServiceToken()) {
			loggedIn = true;
		} else {
			throw new RuntimeException("login failed, service token is not correct.");
		}
	}

	public boolean isLogin() {
		return loggedIn;
	}

	/**
	 * Only resets the local flag; nothing is sent to the server.
	 */
	public void invalidate() {
		loggedIn = false;
	}

}
