package com.sap.sbo.od.sld.binding;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A database server with the credentials the job service connects with.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseInstance {

	@JsonProperty("ServerType")
	private String serverType;

	/** host:port */
	@JsonProperty("Name")
	private String name;

	@JsonProperty("Username")
	private String username;

	@JsonProperty("Password")
	private String password;

	/** "true" or "false"; null when the SLD does not say */
	@JsonProperty("TlsEnabled")
	private String tlsEnabled;

	/** Base64 key store of the server's TLS certificate */
	@JsonProperty("TlsKey")
	private String tlsKey;

	public String getServerType() {
		return serverType;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getTlsEnabled() {
		return tlsEnabled;
	}

	public String getTlsKey() {
		return tlsKey;
	}
}
