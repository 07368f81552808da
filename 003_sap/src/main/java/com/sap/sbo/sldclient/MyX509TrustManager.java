/*
 * Wraps the JVM's default X509 trust manager and forwards every client check, server check and
 * accepted-issuer request to it unchanged, so certificates are judged exactly as the platform
 * trust store judges them.
 */
package com.sap.sbo.sldclient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Installed by HttpsConnection, together with MyHostnameVerifier, only when no default key store
 * is found: the SLD's certificate is then checked against the JVM's own trust store.
 */
class MyX509TrustManager implements X509TrustManager {

    private final X509TrustManager jvmTrustManager;

    MyX509TrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the JVM's default trust store.
            tmf.init((KeyStore) null);
            // Takes the first manager the factory returns and casts it; the whole class depends on
            // that one delegate.
            jvmTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // If the default manager cannot be built, construction fails with an unchecked
            // exception, so no instance ever exists without a delegate.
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
