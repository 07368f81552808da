/*
 * Sends OData calls over a CustomHttpsConnection and turns the JSON answers into Java objects.
 * Each public operation sets the logger context and builds a fresh connection that carries the
 * shared cookie map and this manager's headers. It opens that connection with a method and a URL
 * made of baseURL plus the given path, and writes a JSON body for PUT and POST. Only then does it
 * check the status through checkException and merge the server's cookies with keepCookies.
 * Responses are read with the mapper that getObjectMapper picks from the format and from whether a
 * list is expected. Any failure reaches the caller as an ODataClientException, with other
 * exceptions wrapped as status -1 and code "-1". createODataClientRequest binds a child manager,
 * which shares the cookie map, to one URI and result type.
 */
package com.sap.sbo.odatathinclient;

import com.sap.sbo.odatathinclient.adapter.DateDeserializerAdapter;
import com.sap.sbo.odatathinclient.adapter.DateSerializableAdapter;
import com.sap.sbo.odatathinclient.format.FormatType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;

public class ODataClientManagerImpl extends AbstractClient implements
		ODataClientManager {

	/**
	 * Writes every request body, reads error bodies, and reads responses under LIGHT_JSON; it is
	 * the only mapper given the Date serializer and deserializer.
	 */
	private final ObjectMapper requestMapper = new ObjectMapper();

	/**
	 * Reads list responses when the format is VERBOSE_JSON.
	 */
	private final ObjectMapper verboseListMapper = new VerboseCustomObjectMapper(
			true);

	/**
	 * Reads single-result responses under every format but LIGHT_JSON, and list responses under
	 * any format that is neither LIGHT_JSON nor VERBOSE_JSON.
	 */
	private final ObjectMapper verboseMapper = new VerboseCustomObjectMapper(
			false);

	private final String baseURL;

	private final FormatType formatType;

	/**
	 * Not final because createODataClientRequest assigns the parent's map here, so parent and
	 * child requests share one cookie jar; concurrent, as their threads change and read it at once.
	 */
	private Map<String, String> cookies = new ConcurrentHashMap<String, String>();

	/**
	 * Copied onto each new connection; a child manager from createODataClientRequest starts with
	 * its own empty map.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	
	public ODataClientManagerImpl(FormatType formatType,
			String baseURL) {
		// A base of "service" becomes "service/", so "service/" + "Orders" gives "service/Orders";
		// a null baseURL throws NullPointerException here.
		if (!baseURL.endsWith("/")) {
			baseURL += "/";
		}
		this.baseURL = baseURL;
		// Unknown properties in a response are skipped rather than failing the read; the same
		// setting is applied to both verbose mappers below.
		this.requestMapper.configure(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		SimpleModule module = new SimpleModule("DateTimeFormat", this.requestMapper.version());
		module.addSerializer(Date.class, new DateSerializableAdapter());
		module.addDeserializer(Date.class,
				new DateDeserializerAdapter());
		this.requestMapper.registerModule(module);

		this.verboseListMapper
				.configure(
						DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
						false);

		this.verboseMapper.configure(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		this.formatType = formatType;
	}

	/**
	 * LIGHT_JSON always gets requestMapper; VERBOSE_JSON with resultCollection true gets
	 * verboseListMapper; every other case, including VERBOSE_JSON for one result, gets
	 * verboseMapper.
	 */
	private ObjectMapper getObjectMapper(boolean resultCollection) {
		if (this.formatType == FormatType.LIGHT_JSON) {
			return this.requestMapper;
		} else if (this.formatType == FormatType.VERBOSE_JSON
				&& resultCollection) {
			return this.verboseListMapper;
		} else {
			return this.verboseMapper;
		}
	}

	/**
	 * Request bodies are written with requestMapper whatever the format, so dates go out through
	 * DateSerializableAdapter.
	 */
	private ObjectMapper getObjectMapper() {
		return this.requestMapper;
	}

	@Override
	public <T> void updateEntity(String entitySetName, T t) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			// The body is written to the stream that open returns, and the status is read only
			// afterwards, in checkException.
			OutputStream os = conn.open("PUT", this.baseURL + entitySetName);
			JsonGenerator jsonGenerator = this
					.getObjectMapper()
					.getJsonFactory()
					.createJsonGenerator(os, org.codehaus.jackson.JsonEncoding.UTF8);
			jsonGenerator.writeObject(t);
			// An error status throws before keepCookies, so cookies from a failed response are not
			// merged.
			checkException(conn);
			keepCookies(conn);
		} catch (Exception e) {
			// The exact class is compared, so a subclass of ODataClientException would be wrapped
			// again as -1 with only its message.
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	@Override
	public <T> void deleteEntity(String uri) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			conn.open("DELETE", this.baseURL + uri);
			checkException(conn);
			keepCookies(conn);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	@Override
	public <T> T addEntity(String entitySetName, T t) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			OutputStream os = conn.open("POST", this.baseURL + entitySetName);
			JsonGenerator jsonGenerator = this
					.getObjectMapper()
					.getJsonFactory()
					.createJsonGenerator(os, org.codehaus.jackson.JsonEncoding.UTF8);
			jsonGenerator.writeObject(t);
			checkException(conn);
			keepCookies(conn);
			// The answer is read into the runtime class of the passed entity, so t must not be
			// null; the returned object replaces the one sent.
			t = this.getObjectMapper(false).readValue(conn.getResponse(),
					(Class<T>) t.getClass());
			return t;

		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}

	}

	@Override
	public <T> List<T> query(String entitySetName, Class<T> t) {
		try {

			super.setLoggerContext();
			CustomHttpsConnection conn = this.getCustomHttpsConnection();
			conn.open("GET", this.baseURL + entitySetName);
			ObjectMapper mapper = this.getObjectMapper(true);
			checkException(conn);
			this.keepCookies(conn);
			// The list is read as a List of t through Jackson's collection type, since Class<T>
			// alone cannot describe the element type.
			return mapper.readValue(conn.getResponse(), mapper
					.getTypeFactory().constructCollectionType(List.class, t));
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}

	}

	@Override
	public <T> List<T> query(String uri, Map<String, Object> params, Class<T> t) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			// With null or empty params the URL ends in a bare "?".
			conn.open("GET",
					this.baseURL + uri + "?" + this.getParameterString(params));
			ObjectMapper mapper = this.getObjectMapper(true);
			checkException(conn);
			this.keepCookies(conn);
			return mapper.readValue(conn.getResponse(), mapper
					.getTypeFactory().constructCollectionType(List.class, t));
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}

	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> params,
			Class<T> t) {
		super.setLoggerContext();
		return this.invokeFunction(uri, params, t, "GET");
	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> params,
			Class<T> t, String httpMethod) {
		try {
			super.setLoggerContext();
			// Any method other than POST, in any letter case and including null, becomes GET;
			// params go into the query string either way and no body is sent.
			httpMethod = "POST".equalsIgnoreCase(httpMethod) ? "POST" : "GET";
			CustomHttpsConnection conn = getCustomHttpsConnection();
			conn.open(httpMethod, this.baseURL + uri + "?"
					+ this.getParameterString(params));
			checkException(conn);
			return getSingleResult(t, conn);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	private <T> T getSingleResult(Class<T> t, CustomHttpsConnection conn)
			throws IOException {
		InputStream is = conn.getResponse();
		// Callers have already checked the status; this repeats the check before cookies are
		// merged.
		checkException(conn);
		keepCookies(conn);
		// A class from the bootstrap loader, such as Integer or String, is taken as a scalar
		// wrapped in a one-field object: for {"Count": 3} the map holds Count to 3 and 3 is
		// returned, the value of the first field. The value is Jackson's untyped one and is not
		// converted to t; a null or empty map gives null.
		if (!isSimpleType(t)) {
			return this.getObjectMapper(false).readValue(is, t);
		} else {
			Map values = this.getObjectMapper(false).readValue(is, Map.class);
			if (null != values && !values.isEmpty()) {
				return (T) values.get(values.keySet().iterator().next());
			} else {
				return null;
			}
		}
	}

	private <T> List<T> getListResult(CustomHttpsConnection conn, Class<T> t)
			throws IOException {
		InputStream is = conn.getResponse();
		checkException(conn);
		keepCookies(conn);
		// Used by invokeFunctionReturnList and invokeActionReturnList, which leave the status
		// check to this method.
		ObjectMapper mapper = this.getObjectMapper(true);
		return mapper.readValue(is, mapper.getTypeFactory()
				.constructCollectionType(List.class, t));
	}

	/**
	 * 502 and -1 are treated as an unreachable server. Any other status of 400 or more has its
	 * error body parsed as ExternalError, and its code and message value become the exception's
	 * code and message. An unreadable error body keeps the status, with code "-1".
	 */
	private void checkException(CustomHttpsConnection conn) {
		int status = conn.getHttpStatus();
		if (status == HttpURLConnection.HTTP_BAD_GATEWAY || status == -1) {
			throw new ODataClientException(status, "-1",
					"Can't not access server, please check your address!");
		}
		if (status >= 400) {
			try {
				// ODataClientException is unchecked, so the one thrown inside the try passes the
				// IOException catch; only a failed parse takes that branch.
				ExternalError error = this.requestMapper.readValue(
						conn.getErrorStream(), ExternalError.class);
				throw new ODataClientException(status, error.getError()
						.getCode(), error.getError().getMessage().getValue());
			} catch (IOException e) {
				throw new ODataClientException(status, "-1", e.getMessage());
			}
		}
	}

	@Override
	public <T> T invokeAction(String uri, Map<String, Object> params, Class<T> t) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			// params are sent as the JSON object of the POST body, not in the URL.
			OutputStream os = conn.open("POST", this.baseURL + uri);
			JsonGenerator jsonGenerator = this
					.getObjectMapper()
					.getJsonFactory()
					.createJsonGenerator(os, org.codehaus.jackson.JsonEncoding.UTF8);
			jsonGenerator.writeObject(params);
			checkException(conn);
			return getSingleResult(t, conn);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}

	}

	@Override
	public <T> T getEntity(String uri, Class<T> t) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			conn.open("GET", this.baseURL + uri);
			checkException(conn);
			return this.getObjectMapper(false).readValue(conn.getResponse(), t);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	@Override
	public <T> T getEntity(String uri, Map<String, Object> params, Class<T> t) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			conn.open("GET",
					this.baseURL + uri + "?" + this.getParameterString(params));
			checkException(conn);
			return this.getObjectMapper(false).readValue(conn.getResponse(), t);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> params, Class<T> t) {
		super.setLoggerContext();
		return this.invokeFunctionReturnList(uri, params, t, "GET");
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> params, Class<T> t, String httpMethod) {
		// Same normalization as invokeFunction: anything but POST is sent as GET, with params in
		// the query string.
		httpMethod = "POST".equalsIgnoreCase(httpMethod) ? "POST" : "GET";
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			conn.open(httpMethod, this.baseURL + uri + "?"
					+ this.getParameterString(params));
			return getListResult(conn, t);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}

	}

	@Override
	public <T> List<T> invokeActionReturnList(String uri,
			Map<String, Object> params, Class<T> t) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			OutputStream os = conn.open("POST", this.baseURL + uri);
			JsonGenerator jsonGenerator = this.requestMapper
					.getJsonFactory()
					.createJsonGenerator(os, org.codehaus.jackson.JsonEncoding.UTF8);
			jsonGenerator.writeObject(params);
			return getListResult(conn, t);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	@Override
	public void invokeFunctionNoResult(String functionName,
			Map<String, Object> params) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			// Always sent as GET; the response body is not read, only its status and cookies.
			conn.open(
					"GET",
					this.baseURL + functionName + "?"
							+ this.getParameterString(params));
			checkException(conn);
			keepCookies(conn);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	/**
	 * Package-private and static so that ODataHttpClientManagerImpl builds its query strings the
	 * same way. Keys are written raw. For plain keys, String values are URL-encoded and quoted,
	 * Double values are quoted, and other Numbers are written bare. For "$" keys, only String
	 * values are written, encoded and unquoted, so $top with Integer 5 gives "$top=". Any other
	 * value, or null, leaves "key=" empty. Example: $filter to "A eq 1", Name to "a b", Qty to 3
	 * and Price to 2.5 give "$filter=A+eq+1&Name='a+b'&Qty=3&Price='2.5'", in the map's iteration
	 * order.
	 */
	static String getParameterString(Map<String, Object> params) {
		if (params == null || params.isEmpty()) {
			return "";
		}
		StringBuffer paramters = new StringBuffer();
		Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> element = iter.next();
			paramters.append(element.getKey().toString());
			boolean sysKey = element.getKey().startsWith("$");
			paramters.append("=");
			if (!sysKey && element.getValue() instanceof String) {
				paramters
						.append("'"
								+ ODataClientManagerImpl.encodeURL((String) element
										.getValue()) + "'");
			} else if (sysKey && element.getValue() instanceof String) {
				paramters.append(ODataClientManagerImpl
						.encodeURL((String) element.getValue()));
			} else if (!sysKey && element.getValue() instanceof Double) {
				paramters.append("'" + element.getValue() + "'");
			} else if (!sysKey && element.getValue() instanceof Number) {
				paramters.append(element.getValue());
			}
			paramters.append("&");
		}
		// Drops the "&" after the last pair; the buffer is never empty here because params had at
		// least one entry.
		if (paramters.length() > 0) {
			paramters.deleteCharAt(paramters.length() - 1);
		}
		return paramters.toString();
	}

	/**
	 * UTF-8 is a charset every Java platform must support; URLEncoder writes a space as "+" and a
	 * single quote as "%27".
	 */
	private static String encodeURL(String strUrl) {
		try {
			return URLEncoder.encode(strUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	@Override
	public void invokeActionNoResult(String uri, Map<String, Object> params) {
		try {
			super.setLoggerContext();
			CustomHttpsConnection conn = getCustomHttpsConnection();
			OutputStream os = conn.open("POST", this.baseURL + uri);
			JsonGenerator jsonGenerator = this.requestMapper
					.getJsonFactory()
					.createJsonGenerator(os, org.codehaus.jackson.JsonEncoding.UTF8);
			jsonGenerator.writeObject(params);
			// Only the status and cookies are used; no response body is read.
			checkException(conn);
			keepCookies(conn);
		} catch (Exception e) {
			if (e.getClass() == ODataClientException.class) {
				throw (ODataClientException) e;
			} else {
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	private CustomHttpsConnection getCustomHttpsConnection() {
		// Each call gets a new connection, and headers are copied at this point, so addHeader
		// affects only later requests. The shared cookie map object itself is handed over.
		CustomHttpsConnection conn = new CustomHttpsConnection(this.cookies);
		for (Map.Entry<String, String> entry : this.headers.entrySet()) {
			conn.addHeader(entry.getKey(), entry.getValue());
		}
		return conn;
	}

	@Override
	public Map<String, String> getCookies() {
		// Returns the live shared map, the same one given to every later connection of this
		// manager and its children.
		return this.cookies;
	}

	@Override
	public ODataClientManager addHeader(String name, String value) {
		// A header with the same name is replaced; it applies to every later request of this
		// manager, but not to child managers, which keep their own headers.
		this.headers.put(name, value);
		return this;
	}

	/**
	 * Only requests opened after this call lose the header.
	 */
	public ODataClientManager removeHeader(String name) {
		this.headers.remove(name);
		return this;
	}

	// Classes loaded by the bootstrap loader (String, Integer, ...) count as simple
	private boolean isSimpleType(Class<?> t) {
		return t.getClassLoader() == null;
	}

	/**
	 * The cookie map is concurrent, so calls of this manager and of its children can merge into it
	 * at the same time. A server cookie overwrites a stored one with the same name, and stored
	 * cookies are never removed.
	 */
	private synchronized void keepCookies(CustomHttpsConnection connection) {
		Map<String, String> cookiesFromServer = connection.getCookies();
		for (Map.Entry<String, String> cookie : cookiesFromServer.entrySet()) {
			this.cookies.put(cookie.getKey(), cookie.getValue());
		}
	}

	@Override
	public synchronized <T> ODataClientRequest<T> createODataClientRequest(
			String uri, Class<T> t) {
		super.setLoggerContext();
		// The child is a new instance with the same format and base URL; it shares this cookie
		// map, so cookies either side receives are seen by both, but it starts with no headers.
		ODataClientManagerImpl ocm = new ODataClientManagerImpl(this.formatType, this.baseURL);
		ocm.cookies = this.cookies;
		return new ODataClientRequestImpl<T>(ocm, uri, t);
	}
	
}
