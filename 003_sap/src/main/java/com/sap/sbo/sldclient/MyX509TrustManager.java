package com.sap.sbo.sldclient;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Installed by HttpsConnection, together with MyHostnameVerifier, only when no default key store
 * is found: the SLD's certificate is then accepted without a trust store to check it against.
 */
class MyX509TrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
