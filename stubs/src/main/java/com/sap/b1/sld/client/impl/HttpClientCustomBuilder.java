// Stand-in for the maker's HTTP client builder of the SLD client library: an Apache HttpClient for
// the SAML and Service Layer calls of the job service.
package com.sap.b1.sld.client.impl;

import com.sap.b1.sld.common.ssl.DefaultKeyStoreProvider;

import java.security.KeyStore;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class HttpClientCustomBuilder {

    /**
     * @param useDefaultKeyStore true to trust the servers of the default key store
     *        (DefaultKeyStoreProvider) when one is configured; otherwise, and without one, the JVM's
     *        trust store decides
     */
    public static CloseableHttpClient initHttpClient(boolean useDefaultKeyStore) {
        HttpClientBuilder builder = HttpClients.custom();
        KeyStore ks = useDefaultKeyStore ? DefaultKeyStoreProvider.getDefaultKeyStore() : null;
        if (ks != null) {
            try {
                builder.setSSLContext(SSLContexts.custom().loadTrustMaterial(ks, null).build());
            } catch (Exception e) {
                throw new IllegalStateException("Cannot use the default key store", e);
            }
        }
        return builder.build();
    }
}
