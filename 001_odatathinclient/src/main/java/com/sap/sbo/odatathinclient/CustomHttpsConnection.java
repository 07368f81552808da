/*
 * Wraps one HttpURLConnection at a time for JSON requests, sending a caller-held cookie map and
 * extra headers with each request. open() drops any previous connection, builds the Cookie header
 * from the map, applies the headers and connects. The status, header, cookie and stream getters
 * then read from that connection until the next open() or disconnect(). getCookies() returns
 * Set-Cookie values as a fresh map and leaves any merging to the caller. The first instance also
 * installs a JVM-wide default HTTPS socket factory, which affects every HttpsURLConnection in the
 * process.
 */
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

	/**
	 * Held by reference, not copied, so changes the owner makes to this map show up in the next
	 * open().
	 */
	private final Map<String, String> cookies;
	private HttpURLConnection connection;
	private final HostnameVerifier myVerifier;
	private final X509TrustManager myTrustManager;
	/**
	 * Extra request headers applied after Accept and Content-Type in open(), so an entry with
	 * either name overrides them.
	 */
	private Map<String, String> headers;

	private final static Logger logger = LoggerFactory.getLogger(CustomHttpsConnection.class);

	/** Set once the JVM-wide HTTPS trust set-up has run; it runs for the first connection only. */
	private static boolean trustSetUp = false;

	public CustomHttpsConnection(Map<String, String> cookies) {
		super();
		headers = new HashMap<String, String>();
		this.cookies = cookies;
		myVerifier = new MyHostnameVerifier();
		myTrustManager = new MyX509TrustManager();
		// Locking on the class makes the check-and-set of trustSetUp atomic, so two threads
		// constructing at once cannot both run setUpTrust().
		synchronized (CustomHttpsConnection.class) {
			if (!trustSetUp) {
				trustSetUp = true;
				setUpTrust();
			}
		}
	}

	/**
	 * Trusts the default key store where one is configured; else the JVM's trust store through
	 * MyX509TrustManager, with MyHostnameVerifier as the default hostname verifier.
	 */
	private void setUpTrust() {
		final KeyStore ks = DefaultKeyStoreProvider.getDefaultKeyStore();
		if (ks != null) {
			try {
				// Builds a context whose trust material is the default key store; any failure is
				// logged and the JVM default factory stays in place.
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
			// The verifier is installed only in this branch; when a key store exists, the JVM
			// default verifier is left as it is.
			HttpsURLConnection.setDefaultHostnameVerifier(myVerifier);
		}
	}

	/**
	 * Returns -1 instead of throwing when the response code cannot be read; must follow open(),
	 * since connection is null before it.
	 */
	public int getHttpStatus() {
		try {
			return connection.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Can be called repeatedly and always returns true; clearing connection makes the getters that
	 * test for null treat it as closed.
	 */
	public boolean disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		return true;
	}

	public OutputStream open(String method, String url) throws IOException {
		URL aUrl = new URL(url);

		// Closing the previous connection first keeps at most one live connection per instance.
		disconnect();
		connection = (HttpURLConnection) aUrl.openConnection();
		connection.setRequestMethod(method);

		// Joins cookies as name=value pairs separated by "; ", in the map's iteration order; for
		// example {A=1, B=2} gives "A=1; B=2".
		StringBuffer cookieString = new StringBuffer();
		Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> aCookie = it.next();
			cookieString.append(aCookie.getKey());
			cookieString.append("=");
			cookieString.append(aCookie.getValue());
			if (it.hasNext())
				cookieString.append("; ");
		}
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Content-Type", "application/json");
		if (cookieString.length() > 0) {
			connection.setRequestProperty("Cookie", cookieString.toString());
		}
		for(Map.Entry<String, String> e : headers.entrySet()){
			connection.setRequestProperty(e.getKey(), e.getValue());
		}

		connection.setUseCaches(false);
		// doOutput is set for every method, yet an output stream is handed back below only for
		// POST and PUT.
		connection.setDoOutput(true);

		connection.connect();

		// For POST and PUT the caller writes the body to the returned stream; other methods get
		// null and must not write.
		if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method))
			return connection.getOutputStream();
		else
			return null;
	}

	/**
	 * Same precondition as getHttpStatus(): open() must have run.
	 */
	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	/**
	 * Builds a new map from every Set-Cookie header (the name in any case) and keeps the leading
	 * name=value of each, split on the first "=". For example, "SID=abc; Path=/" and "B=x==" give
	 * {SID=abc, B=x==}.
	 */
	public Map<String, String> getCookies() {
		Map<String, String> cookies = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// The status line comes back under a null key, which equalsIgnoreCase rejects, so it
			// is skipped as well.
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String aSetcookie : header.getValue()) {
				String[] setcookies = aSetcookie.split(";")[0].split("=", 2);
				// Entries named exactly "path" are skipped, and a cookie with no "=" maps to the
				// empty string; for example, "flag; Secure" gives {flag=}.
				if (!"path".equals(setcookies[0].trim())) {
					cookies.put(setcookies[0].trim(), setcookies.length > 1 ? setcookies[1].trim() : "");
				}
			}
		}
		return cookies;

	}

	public String getHeader(String field) {
		if (connection == null) {
			return null;
		}
		return connection.getHeaderField(field);
	}

	public InputStream getResponse() {
		InputStream input = null;
		if (connection != null) {
			try {
				// An IOException, as for an error status, yields null; the body is then available
				// from getErrorStream().
				input = connection.getInputStream();
			} catch (IOException e) {
			}
		}
		return input;
	}

	/**
	 * Headers stay in force for every later open() until they are removed.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void removeHeader(String name) {
		headers.remove(name);
	}
}
