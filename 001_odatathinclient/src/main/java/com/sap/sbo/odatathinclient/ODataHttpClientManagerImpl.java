/*
 * Carries out the manager operations with a caller-supplied Apache HttpClient instead of its own
 * connections. query and the invokeFunction variants build an HttpGet or HttpPost from baseURL,
 * the path and the params, and execute it. They pass the response to checkException and read the
 * body with one Jackson ObjectMapper. Query strings come from
 * ODataClientManagerImpl.getParameterString, so both managers encode parameters alike. Cookies are
 * left to the client and read back from its cookie store.
 */
package com.sap.sbo.odatathinclient;

import com.sap.sbo.odatathinclient.format.FormatType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Manager that sends requests through the supplied HttpClient. query and the invokeFunction
 * variants throw an error status, or an answer they cannot read (status -1), as an
 * ODataClientException.
 */
public class ODataHttpClientManagerImpl implements ODataClientManager {

	/**
	 * Keeps Jackson's defaults: there are no Date adapters, and an unknown property fails the
	 * read, which reaches the caller as status -1.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	private final HttpClient client;

	private final String baseURL;

	/**
	 * The formatType argument is not kept; reads never depend on it.
	 */
	public ODataHttpClientManagerImpl(HttpClient client, FormatType formatType,
			String baseURL) {
		this.client = client;
		// A base without a trailing slash gets one, so "service" plus "Orders" becomes
		// "service/Orders".
		if (!baseURL.endsWith("/")) {
			baseURL += "/";
		}
		this.baseURL = baseURL;
	}

	@Override
	public <T> void updateEntity(String entitySetName, T t) {
	}

	@Override
	public <T> void deleteEntity(String uri) {
	}

	@Override
	public <T> T addEntity(String entitySetName, T t) {
		return null;
	}

	@Override
	public <T> T getEntity(String uri, Map<String, Object> params, Class<T> t) {
		return null;
	}

	@Override
	public <T> T getEntity(String uri, Class<T> t) {
		return null;
	}

	@Override
	public <T> List<T> query(String entitySetName, Class<T> t) {
		// Passing null params makes the URI end in a bare "?".
		return this.query(entitySetName, null, t);
	}

	@Override
	public <T> List<T> query(String uri, Map<String, Object> params, Class<T> t) {
		try {
			HttpGet httpGet = new HttpGet(this.baseURL + uri + this.buildHttpParameters(params));
			HttpResponse response = this.client.execute(httpGet);
			this.checkException(response);
			return this.mapper.readValue(response.getEntity()
					.getContent(), this.mapper.getTypeFactory()
					.constructCollectionType(List.class, t));
		} catch (IOException e) {
			throw new ODataClientException(-1, "-1", e.getMessage());
		}
	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> params,
			Class<T> t) {
		return this.invokeFunction(uri, params, t, "GET");
	}

	@Override
	public <T> T invokeFunction(String uri, Map<String, Object> params,
			Class<T> t, String httpMethod) {
		try {
			// The POST is built even when a GET is sent, and in that case it is discarded.
			HttpPost httpPost = new HttpPost(this.baseURL + uri);
			// A POST sends params as a JSON body (none with null params); any other method is a GET
			// with params in the URI.
			if (null != params) {
				httpPost.setEntity(new StringEntity(this.mapper
						.writeValueAsString(params),
						ContentType.APPLICATION_JSON));
			}
			// With params {"Id": 7} and method "post", the body is {"Id":7}; with "GET" the
			// request goes to uri?Id=7 instead.
			HttpResponse response = this.client.execute("POST".equalsIgnoreCase(httpMethod) ? httpPost
					: new HttpGet(this.baseURL + uri + this.buildHttpParameters(params)));
			this.checkException(response);
			return this.mapper.readValue(response.getEntity().getContent(), t);
		} catch (IOException e) {
			throw new ODataClientException(-1, "-1", e.getMessage());
		}
	}

	@Override
	public <T> T invokeAction(String uri, Map<String, Object> params, Class<T> t) {
		return null;
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> params, Class<T> t) {
		return this.invokeFunctionReturnList(uri, params, t, "GET");
	}

	@Override
	public <T> List<T> invokeFunctionReturnList(String uri,
			Map<String, Object> params, Class<T> t, String httpMethod) {
		try {
			// Built the same way as in invokeFunction; only the read differs, producing a List of
			// t.
			HttpPost httpPost = new HttpPost(this.baseURL + uri);
			if (null != params) {
				httpPost.setEntity(new StringEntity(this.mapper
						.writeValueAsString(params),
						ContentType.APPLICATION_JSON));
			}
			HttpResponse response = this.client.execute("POST".equalsIgnoreCase(httpMethod) ? httpPost
					: new HttpGet(this.baseURL + uri + this.buildHttpParameters(params)));
			this.checkException(response);
			// Jackson's collection type supplies the element class that Class<T> alone cannot.
			return this.mapper.readValue(response.getEntity().getContent(),
					this.mapper.getTypeFactory().constructCollectionType(
							List.class, t));
		} catch (IOException e) {
			throw new ODataClientException(-1, "-1", e.getMessage());
		}
	}

	@Override
	public <T> List<T> invokeActionReturnList(String uri,
			Map<String, Object> params, Class<T> t) {
		return null;
	}

	@Override
	public void invokeFunctionNoResult(String functionName,
			Map<String, Object> params) {
	}

	@Override
	public void invokeActionNoResult(String uri, Map<String, Object> params) {
	}

	/**
	 * Statuses below 400 pass. From 400 up, the body is read as ExternalError, and its code and
	 * message value become the exception's, along with the status.
	 */
	private void checkException(HttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		if (status >= 400) {
			try {
				ExternalError error = this.mapper.readValue(response
						.getEntity().getContent(), ExternalError.class);
				// ODataClientException is unchecked, so this throw is not caught by the
				// IOException handler below.
				throw new ODataClientException(status, error.getError()
						.getCode(), error.getError().getMessage().getValue());
			} catch (IOException e) {
				e.printStackTrace();
				// An unreadable error body loses the HTTP status and reports -1, whereas
				// ODataClientManagerImpl keeps the status.
				throw new ODataClientException(-1, "-1", e.getMessage());
			}
		}
	}

	/**
	 * The query string of the URI: "?" and the parameters in the form ODataClientManagerImpl sends,
	 * only "?" with null or empty params.
	 */
	private String buildHttpParameters(Map<String, Object> params) {
		return "?" + ODataClientManagerImpl.getParameterString(params);
	}

	@Override
	public <T> ODataClientRequest<T> createODataClientRequest(String uri,
			Class<T> t) {
		return null;
	}

	@Override
	public ODataClientManager addHeader(String name, String value) {
		return null;
	}

	/**
	 * The cookies of the client's cookie store; empty for a client that keeps none this manager can see.
	 */
	@Override
	public Map<String, String> getCookies() {
		Map<String, String> cookies = new HashMap<String, String>();
		// Only an AbstractHttpClient exposes its cookie store here; when a cookie name is held for
		// several domains, the last value listed is kept.
		if (this.client instanceof AbstractHttpClient) {
			CookieStore store = ((AbstractHttpClient) this.client).getCookieStore();
			for (Cookie cookie : store.getCookies()) {
				cookies.put(cookie.getName(), cookie.getValue());
			}
		}
		return cookies;
	}
}
