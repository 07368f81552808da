/*
 * Holds the LogonByServiceToken flag read from a login call's JSON result; it stays false unless
 * that result sets it true.
 */
package com.sap.sbo.od.sld;

import org.codehaus.jackson.annotate.JsonProperty;

public class LoginResult {
	@JsonProperty("LogonByServiceToken")
	private boolean logonByServiceToken = false;

	public void setLogonByServiceToken(boolean logonByServiceToken) {
		this.logonByServiceToken = logonByServiceToken;
	}
	
	public boolean isLogonByServiceToken() {
		return logonByServiceToken;
	}

}
