// Stand-in for the maker's SLD key-store provider: the trust store configured for this machine,
// read from the system properties sld.keystore (path) and sld.keystore.password.
package com.sap.b1.sld.common.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public final class DefaultKeyStoreProvider {

    private DefaultKeyStoreProvider() {
    }

    /**
     * @return the configured key store, or null when none is configured or it cannot be read
     */
    public static KeyStore getDefaultKeyStore() {
        String path = System.getProperty("sld.keystore");
        if (path == null || path.isEmpty()) {
            return null;
        }
        String password = System.getProperty("sld.keystore.password", "");
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, password.toCharArray());
            return ks;
        } catch (Exception e) {
            return null;
        }
    }
}
