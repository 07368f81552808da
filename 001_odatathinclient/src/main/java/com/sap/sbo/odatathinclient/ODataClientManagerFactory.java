/*
 * Builds ODataClientManager instances: a plain one defaulting to verbose JSON, one over an
 * HttpClient using light JSON, and a login-aware one wrapped in a retry proxy.
 */
package com.sap.sbo.odatathinclient;

import com.sap.sbo.odatathinclient.format.FormatType;

import java.lang.reflect.Proxy;

import org.apache.http.client.HttpClient;

public class ODataClientManagerFactory {
	public static ODataClientManager getODataClientManager(String baseUrl,
			FormatType formatType) {
		return new ODataClientManagerImpl(formatType, baseUrl);
	}

	public static ODataClientManager getODataClientManager(String baseUrl) {
		return getODataClientManager(baseUrl, FormatType.VERBOSE_JSON);
	}
	
	public static ODataClientManager getODataHttpClientManager(String baseUrl) {
		// The client is an SSOECP built from a fixed argument, and this variant always uses
		// LIGHT_JSON.
		HttpClient client = new SSOECP("1234");
		return new ODataHttpClientManagerImpl(client, FormatType.LIGHT_JSON, baseUrl);
	}

	public static ODataClientManager getLoginRequiredODataClientManager(
			String baseUrl, FormatType formatType, LoginModule loginModule) {
		// Layered from the outside in: a proxy with the retry handler, the login-check wrapper,
		// then the plain manager. Each call on the proxy therefore checks login before delegating
		// and is tried up to three times.
		ODataClientManager ocm = getODataClientManager(baseUrl, formatType);
		LoginRequiredODataClientManager lrocm = new LoginRequiredODataClientManager(
				ocm, loginModule);
		LoginRetryInvocationHandler handler = new LoginRetryInvocationHandler(
				lrocm, loginModule, 2);
		ODataClientManager proxyObj = (ODataClientManager) Proxy
				.newProxyInstance(
						ODataClientManager.class.getClassLoader(),
						new Class[] { ODataClientManager.class }, handler);
		// Until this is set, the handler would return null for chained calls that return the
		// wrapper.
		handler.setProxyObj(proxyObj);
		return proxyObj;
	}
}
