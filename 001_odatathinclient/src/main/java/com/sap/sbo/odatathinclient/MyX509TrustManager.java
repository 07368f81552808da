/*
 * Hands every X.509 trust decision to the JVM's default trust manager, which the constructor looks
 * up once and keeps. The three check methods only forward to it, so this class adds no rules of
 * its own.
 */
package com.sap.sbo.odatathinclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager used where no default key store is found: it trusts what the JVM's own trust
 * store (cacerts, or javax.net.ssl.trustStore) trusts.
 */
class MyX509TrustManager implements X509TrustManager {

	private final X509TrustManager jvmTrustManager;

	public MyX509TrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory load the JVM's default trust store.
			tmf.init((KeyStore) null);
			X509TrustManager found = null;
			// When the factory returns more than one X509TrustManager, the loop keeps the last
			// one.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
				}
			}
			jvmTrustManager = found;
		} catch (GeneralSecurityException e) {
			// An algorithm or key-store failure becomes an unchecked exception, so construction
			// fails outright.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		jvmTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		jvmTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return jvmTrustManager.getAcceptedIssuers();
	}
}
