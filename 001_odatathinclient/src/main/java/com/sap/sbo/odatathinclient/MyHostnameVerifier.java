package com.sap.sbo.odatathinclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Delegates to the JVM-wide default verifier, so it follows whatever
 * HttpsURLConnection.setDefaultHostnameVerifier installed.
 */
class MyHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String host, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
	}
}
