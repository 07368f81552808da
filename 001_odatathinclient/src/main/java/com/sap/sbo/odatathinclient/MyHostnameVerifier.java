package com.sap.sbo.odatathinclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Delegates to the JVM-wide default verifier in place when this verifier was created, so it can
 * itself be installed as the default without calling itself.
 */
class MyHostnameVerifier implements HostnameVerifier {
	private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String host, SSLSession session) {
		return defaultVerifier.verify(host, session);
	}
}
