/*
 * Runs one HTTP(S) request at a time and keeps a name-to-value cookie jar that carries from one
 * request to the next. On class load, static initializers set the process-wide default SSL socket
 * factory, and in one branch the default hostname verifier, so every HttpsURLConnection made later
 * in the JVM uses them. The expected order is open, then setHeaders, doOutput and setTimeout, then
 * send, then getStatusCode, getHeader or getResponse, then disconnect. Cookies captured by one
 * send go out in the Cookie header of the next open.
 */
package com.sap.sbo.sldclient;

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
import org.apache.http.cookie.Cookie;

public class HttpsConnection {

    public final static String HTTP_METHOD_GET = "GET";
    public final static String HTTP_METHOD_POST = "POST";
    public final static String HTTP_METHOD_MERGE = "MERGE";

    /**
     * Keyed by cookie name, so each name holds one value and a later Set-Cookie for the same name
     * replaces the earlier one.
     */
    private Map<String, String> cookies;
    /**
     * Null before the first open, after disconnect and after a failed open; most methods then do
     * nothing or return a failure value.
     */
    private HttpURLConnection connection;

    private static HostnameVerifier myVerifier;
    static {
        myVerifier = new MyHostnameVerifier();
    }

    private static X509TrustManager myTrustManager;
    static {
        myTrustManager = new MyX509TrustManager();
    }

    static {
        // Static blocks run in textual order, so myVerifier and myTrustManager are already set
        // here. With a default keystore, that keystore becomes the trust material; without one,
        // myTrustManager is used and the hostname verifier is also replaced.
        KeyStore ks = DefaultKeyStoreProvider.getDefaultKeyStore();
        if (ks != null) {
            try {
                // A null trust strategy means server certificates are checked only against the
                // keystore. Any exception leaves the JVM's existing default factory in place.
                SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(ks, null).build();
                if (sslcontext != null) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
                }
            } catch (Exception e) {
                // nothing can do
            }
        }
        else {
            SSLContext sslContext = null;
            try {
                // If no TLS context can be had, sslContext stays null and the default factory is
                // left unchanged.
                sslContext = SSLContext.getInstance("TLS");
                X509TrustManager[] xtmArray = new X509TrustManager[] { myTrustManager };
                sslContext.init(null, xtmArray, new SecureRandom());
            } catch (GeneralSecurityException ex) {
            }
            if ( sslContext != null ) {
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }

            // This is set even when no SSL context could be built.
            HttpsURLConnection.setDefaultHostnameVerifier(myVerifier);
        }
    }

    public HttpsConnection() {
        cookies = new HashMap<String, String>();
    }

    /**
     * Repeated calls do nothing more and still return true.
     */
    public boolean disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        return true;
    }

    public String getCookie(String cookieName) {
        return cookies.get(cookieName);
    }

    /**
     * Replaces the whole jar rather than merging into it, and keeps only each cookie's name and
     * value.
     */
    public void resetAllCookies(List<Cookie> cookielist) {
        cookies.clear();
        Iterator<Cookie> it = cookielist.iterator();
        while (it.hasNext()) {
            Cookie c = it.next();
            cookies.put(c.getName(), c.getValue());
        }
    }

    /**
     * Returns false and leaves connection null when the URL is malformed or setRequestMethod
     * rejects the method. Any earlier connection is closed before the new one opens.
     */
    public boolean open(final String method, final String url) {
        URL aUrl = null;
        try {
            aUrl = new URL(url);
            // Cookies carry over only between requests to the same host, compared
            // case-insensitively. A change of host starts with an empty jar so one host's cookies
            // are not sent to another; cookies given to resetAllCookies go with the first open.
            if (connection != null && !aUrl.getHost().equalsIgnoreCase(connection.getURL().getHost())) {
                cookies.clear();
            }
            disconnect();
            connection = (HttpURLConnection) aUrl.openConnection();
            connection.setRequestMethod(method);
        } catch (final Exception e) {
            connection = null;
            return false;
        }

        // cookie
        StringBuffer cookieString = new StringBuffer();
        // A jar holding a=1 and b=2 gives "a=1; b=2", in HashMap iteration order. When the jar is
        // empty, no Cookie header is set.
        Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, String> aCookie = it.next();
            cookieString.append(aCookie.getKey()).append("=").append(aCookie.getValue());
            if (it.hasNext()) {
                cookieString.append("; ");
            }
        }
        if (cookieString.length() > 0) {
            connection.setRequestProperty("Cookie", cookieString.toString());
        }

        connection.setUseCaches(false);

        return true;
    }

    /**
     * Call only after open has returned true, because connection is used here without a null
     * check.
     */
    public void setHeaders(final HashMap<String, String> headers) {
        if (headers != null) {
            Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> aHeader = it.next();
                connection.setRequestProperty(aHeader.getKey(), aHeader.getValue());
            }
        }
    }

    /**
     * This must be true before send is given a body: HttpURLConnection's getOutputStream throws
     * when output is off, and send then returns false.
     */
    public void doOutput(boolean flag)
    {
        if (connection != null){
            connection.setDoOutput(flag);
        }
    }

    /**
     * Returns false only when there is no connection or writing the body fails. Even with a null
     * or empty body, getHeaderFields still sends the request and reads the response headers.
     */
    public boolean send(byte[] data) {
        if (connection == null) {
            return false;
        }

        OutputStream output = null;
        if (data != null && data.length > 0) {
            try {
                output = connection.getOutputStream();
                output.write(data);
            } catch (final IOException e) {
                return false;
            }
        }

        // cookie
        // Sets cookies received in Set-Cookie header
        List<String> aSetcookies = connection.getHeaderFields().get("Set-Cookie");
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Header names are case-insensitive; some servers send "Set-cookie".
            if (aSetcookies == null && "Set-Cookie".equalsIgnoreCase(header.getKey())) {
                aSetcookies = header.getValue();
            }
        }
        if (aSetcookies != null) {
            for (final String setCookie : aSetcookies) {
                // "SID=ab=c; Path=/" becomes name "SID" and value "ab=c", because the limit of 2
                // keeps later '=' signs in the value. A bare "flag" is stored with an empty value,
                // and attributes after the first ';' are dropped.
                String[] cookie = setCookie.split(";")[0].split("=", 2);
                cookies.put(cookie[0].trim(), cookie.length > 1 ? cookie[1].trim() : "");
            }
        }
        return true;
    }

    public String getHeader(String field) {
        if (connection == null) {
            return null;
        }
        // Null when the response has no such header.
        return connection.getHeaderField(field);
    }

    public int getStatusCode() throws IOException {
        if (connection == null) {
            return -1;
        }
        // This may still throw IOException when the request cannot complete.
        return connection.getResponseCode();
    }

    /**
     * The same number of milliseconds applies to connecting and to reading, and HttpURLConnection
     * treats 0 as no limit. Call this after open and before send.
     */
    public void setTimeout(int time) {
        if (connection != null) {
            connection.setReadTimeout(time);
            connection.setConnectTimeout(time);
        }
    }

    /**
     * Null when there is no connection, or when getInputStream throws, which HttpURLConnection
     * does for error status codes.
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
}
