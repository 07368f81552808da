package com.sap.sbo.odatathinclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

/**
 * Holds one HttpURLConnection at a time, and open replaces the previous one. The cookies map is
 * kept by reference and read again on every open.
 */
public class CustomHttpsConnection {
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";

	private final Map<String, String> cookies;
	private HttpURLConnection connection;
	private final HostnameVerifier myVerifier;
	private final X509TrustManager myTrustManager;
	private Map<String, String> headers;

	public CustomHttpsConnection(Map<String, String> cookies) {
		super();
		headers = new HashMap<String, String>();
		this.cookies = cookies;
		myVerifier = new MyHostnameVerifier();
		myTrustManager = new MyX509TrustManager();
	}

	/**
	 * Returns -1 instead of throwing when the status cannot be read. Call open first.
	 */
	public int getHttpStatus() {
		try {
			return connection.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Can be called repeatedly and always returns true.
	 */
	public boolean disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
		return true;
	}

	/**
	 * Headers added after this call do not affect the connection it opens. Returns the body stream
	 * for POST and PUT, null otherwise.
	 */
	public OutputStream open(String method, String url) throws IOException {
		URL aUrl = new URL(url);

		disconnect();
		connection = (HttpURLConnection) aUrl.openConnection();
		connection.setRequestMethod(method);

		// Joins the cookies with "; ", so {a=1, b=2} becomes "a=1; b=2" in map iteration order.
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
		// Custom headers go last, so a same-named header replaces Accept, Content-Type or Cookie.
		for(Map.Entry<String, String> e : headers.entrySet()){
			connection.setRequestProperty(e.getKey(), e.getValue());
		}

		connection.setUseCaches(false);
		connection.setDoOutput(true);

		connection.connect();

		if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method))
			return connection.getOutputStream();
		else
			return null;
	}

	public InputStream getErrorStream() {
		return connection.getErrorStream();
	}

	/**
	 * Builds a new map from a single Set-Cookie value and keeps only its leading name=value. For
	 * example, "SID=abc; Path=/" gives {SID=abc}.
	 */
	public Map<String, String> getCookies() {
		Map<String, String> cookies = new HashMap<String, String>();
		String aSetcookie = connection.getHeaderField("Set-Cookie");
		if (aSetcookie != null) {
			String[] setcookies = aSetcookie.split(";");
			setcookies = setcookies[0].split("=");
			if (!"path".equals(setcookies[0])) {
				cookies.put(setcookies[0], setcookies[1]);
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

	/**
	 * Returns null if never opened or if the input stream cannot be obtained, for example on an
	 * error status. Read getErrorStream in that case.
	 */
	public InputStream getResponse() {
		InputStream input = null;
		if (connection != null) {
			try {
				input = connection.getInputStream();
			} catch (IOException e) {
			}
		}
		return input;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void removeHeader(String name) {
		headers.remove(name);
	}
}
