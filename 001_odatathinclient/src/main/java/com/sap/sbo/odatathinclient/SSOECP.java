package com.sap.sbo.odatathinclient;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP client of ODataHttpClientManagerImpl. It keeps the cookies the server sets (the session of
 * LogonByServiceToken) and sends them with later calls.
 */
@SuppressWarnings("deprecation")
public class SSOECP extends DefaultHttpClient {

	/**
	 * @param id names the client; nothing reads it
	 */
	public SSOECP(String id) {
		super();
	}
}
