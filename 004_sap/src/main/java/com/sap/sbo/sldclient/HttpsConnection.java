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
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_MERGE = "MERGE";
    private Map<String, String> cookies = new HashMap<String, String>();
    private HttpURLConnection connection;

    private static HostnameVerifier myVerifier = new MyHostnameVerifier();
    private static X509TrustManager myTrustManager = new MyX509TrustManager();

    static
    {
        KeyStore ks = DefaultKeyStoreProvider.getDefaultKeyStore();
        if (ks != null) {
            try {
                SSLContext sslcontext = SSLContexts.custom()
                        .loadTrustMaterial(ks, null)
                        .build();
                if (sslcontext != null) {
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
                }
            } catch (Exception ex) {
            }
        }
        else {
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
                X509TrustManager[] xtmArray = new X509TrustManager[] { myTrustManager };
                sslContext.init(null, xtmArray, new SecureRandom());
            } catch (GeneralSecurityException ex) {
            }
            if ( sslContext != null ) {
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }

            HttpsURLConnection.setDefaultHostnameVerifier(myVerifier);
        }
    }

    public boolean disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            return true;
        }
        return true;
    }


    public String getCookie(String cookieName) {
        return cookies.get(cookieName);
    }
    public void resetAllCookies(List<Cookie> cookielist)
    {
        cookies.clear();

        for (Cookie c : cookielist) {
            cookies.put(c.getName(), c.getValue());
        }
    }

    public boolean open(String method, String sUrl) {
        try {
            URL aUrl = new URL(sUrl);
            if (connection == null || !aUrl.getHost().equalsIgnoreCase(connection.getURL().getHost())) {
                cookies.clear();
            }
            disconnect();
            connection = (HttpURLConnection) aUrl.openConnection();
            connection.setRequestMethod(method);
        } catch (Exception e) {
            connection = null;
            return false;
        }

        Iterator<Map.Entry<String, String>> it;
        StringBuffer cookieString = new StringBuffer();
        it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> aCookie = it.next();
            cookieString.append(aCookie.getKey());
            cookieString.append("=");
            cookieString.append(aCookie.getValue());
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

    public void setHeaders(HashMap<String, String> headers)
    {
        if (headers != null) {
            Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> aHeader = it.next();
                connection.setRequestProperty(aHeader.getKey(), aHeader.getValue());
            }
        }
    }

    public void doOutput(boolean flag) {
        if (connection != null) {
            connection.setDoOutput(flag);
        }
    }

    public boolean send(byte[] data) {
        if (connection == null) {
            return false;
        }

        OutputStream output = null;

        if (data != null && data.length > 0) {
            try {
                output = connection.getOutputStream();
                output.write(data);
            } catch (IOException e) {
                return false;
            }
        }

        // Sets cookies received in Set-Cookie header
        List<String> aSetcookies = (List<String>) connection.getHeaderFields().get(
                "Set-Cookie");
        if (aSetcookies != null) {
            for (String setCookie : aSetcookies) {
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
        return connection.getHeaderField(field);
    }

    public int getStatusCode() throws IOException {
        if (connection == null) {
            return -1;
        }
        return connection.getResponseCode();
    }

    public InputStream getResponse() {
        InputStream input = null;
        if (connection != null) {
            try {
                input = connection.getInputStream();
            }
            catch (IOException e) {}
        }
        return input;
    }
}
