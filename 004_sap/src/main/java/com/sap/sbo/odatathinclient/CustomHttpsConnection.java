package com.sap.sbo.odatathinclient;

import com.sap.b1.sld.common.ssl.DefaultKeyStoreProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomHttpsConnection {

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";

    private final Map<String, String> cookies;
    private HttpURLConnection connection;
    private final HostnameVerifier myVerifier;
    private final X509TrustManager myTrustManager;
    private Map<String, String> headers = new HashMap<String, String>();

    private final static Logger logger = LoggerFactory.getLogger(CustomHttpsConnection.class);

    public CustomHttpsConnection(final Map<String, String> cookies) {
        this.cookies = cookies;
        myVerifier = new MyHostnameVerifier();
        myTrustManager = new MyX509TrustManager();
        final KeyStore ks = DefaultKeyStoreProvider.getDefaultKeyStore();
        if (ks != null) {
            try {
                final SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(ks, null).build();
                if (sslcontext != null) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
                }
            } catch (Exception e) {

                logger.error("Exception in CustomHttpsConnection", e);
            }
        } else {
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                final X509TrustManager[] xtmArray = new X509TrustManager[] { myTrustManager };
                sslContext.init(null, xtmArray, new SecureRandom());
            } catch (final GeneralSecurityException e) {
                // ignored; the default socket factory is only replaced when a context exists
            }

            if (sslContext != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }
            HttpsURLConnection.setDefaultHostnameVerifier(myVerifier);
        }
    }

    public int getHttpStatus() {
        try {
            return connection.getResponseCode();
        } catch (final IOException e) {
            return -1;
        }
    }

    public boolean disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }

        return true;
    }

    public OutputStream open(final String method, final String url) throws IOException {

        final URL aUrl = new URL(url);
        if (connection != null) {
            this.disconnect();
        }
        connection = (HttpURLConnection) aUrl.openConnection();

        final StringBuffer cookieString = new StringBuffer();

        final Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, String> aCookie = it.next();
            cookieString.append(aCookie.getKey());
            cookieString.append("=");
            cookieString.append(aCookie.getValue());

            if (it.hasNext()) {
                cookieString.append("; ");
            }
        }

        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");

        if (cookieString.length() > 0) {
            connection.setRequestProperty("Cookie", cookieString.toString());
        }
        // set header information
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        if (HTTP_METHOD_POST.equalsIgnoreCase(method)) {
            return connection.getOutputStream();
        } else {
            return null;
        }
    }

    public InputStream getErrorStream() {
        return this.connection.getErrorStream();
    }

    /**
     * 
     * @return a collection of cookies
     */
    public Map<String, String> getCookies() {
        final Map<String, String> cookies = new HashMap<String, String>();

        final List<String> aSetcookies = connection.getHeaderFields().get("Set-Cookie");

        if (aSetcookies != null) {
            for (String aSetcookie : aSetcookies) {
                final String[] cookie = aSetcookie.split(";")[0].split("=", 2);
                cookies.put(cookie[0].trim(), cookie.length > 1 ? cookie[1].trim() : "");
            }
        }
        return cookies;
    }

    public String getHeader(final String field) {
        if (connection == null) {
            return null;
        }
        return connection.getHeaderField(field);
    }

    /**
     * 
     * @return inputstream for the HTTP response
     */
    public InputStream getResponse() {
        InputStream input = null;
        if (connection != null) {
            try {
                input = connection.getInputStream();
            } catch (IOException e) {
                input = null;
            }
        }
        return input;
    }

    public void addHeader(final String name, final String value) {
        this.headers.put(name, value);
    }

    public void removeHeader(final String name) {
        this.headers.remove(name);
    }

}
