/*
 * Exercises both client managers from ODataClientManagerFactory against one SLD server, started
 * for the whole class on a free port. The tests log on by service token, then query, add, update,
 * read and delete JobServices, and invoke functions and actions that the server registers at run
 * time. They check that failures arrive as ODataClientException carrying HTTP status, error code
 * and message. The last test drives CustomHttpsConnection directly to check its cookie parsing and
 * its one-time trust set-up. The server is shared, so routes and functions added in one test stay
 * for the later ones.
 */
package com.sap.sbo.odatathinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sld.SldServer;

/** The client's calls against the SLD stand-in, run in-process on a free port. */
public class ODataClientManagerTest {
	private static SldServer sld;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port; getServiceUrl and getPort report the port it
		// chose.
		sld = SldServer.start(0);
	}

	@AfterClass
	public static void stop() {
		sld.stop();
	}

	private static Map<String, Object> params(String name, Object value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(name, value);
		return params;
	}

	@Test
	public void entitiesAndFunctions() {
		ODataClientManager ocm = ODataClientManagerFactory.getODataClientManager(sld.getServiceUrl());
		Map<String, Object> token = params("Token", "sld-stand-in-token");
		// The log-on sets a session cookie that the manager keeps and sends with later calls; the
		// errors test shows that queries without it get 401.
		assertEquals(Boolean.TRUE, ocm.invokeFunction("LogonByServiceToken", token, Boolean.class));
		assertTrue(ocm.getCookies().containsKey(SldServer.SESSION_COOKIE));
		assertEquals(Boolean.TRUE, ocm.invokeAction("LogonByServiceToken", token, Boolean.class));

		assertEquals(1, ocm.query("JobServices", Map.class).size());
		assertEquals(1, ocm.query("JobServices", params("$filter", "Address eq '127.0.0.1'"), Map.class).size());
		assertEquals(0, ocm.query("JobServices", params("$filter", "Address eq 'other host'"), Map.class).size());

		Map<String, Object> jobService = params("Address", "new host");
		Map added = ocm.addEntity("JobServices", jobService);
		String uri = "JobServices(" + added.get("ID") + ")";
		// The map that addEntity returned is changed and sent back whole, and the read-back shows
		// the new Status.
		added.put("Status", 3);
		ocm.updateEntity(uri, added);
		assertEquals(3, ocm.getEntity(uri, Map.class).get("Status"));
		assertEquals("new host", ocm.getEntity(uri, params("$expand", "ServiceUnit"), Map.class).get("Address"));
		// There are now 2 job services: the sample one and the one added above. Here they are read
		// through a request object instead of query.
		assertEquals(2, ocm.createODataClientRequest("JobServices", Map.class).query().size());
		ocm.deleteEntity(uri);
		try {
			ocm.getEntity(uri, Map.class);
			fail();
		} catch (ODataClientException e) {
			assertEquals(404, e.getHttpStatus());
			assertEquals("NotFound", e.getErrorCode());
			assertTrue(e.getMessage().contains(uri));
		}

		// The handler gets the call's parameters and the HTTP exchange; this one returns the
		// matching JobServices rows as a list.
		sld.addFunction("JobServicesAt", true, (p, ex) -> sld.getStore().query("JobServices", "Address eq '" + p.get("Address") + "'"));
		assertEquals(1, ocm.invokeFunctionReturnList("JobServicesAt", params("Address", "127.0.0.1"), Map.class).size());
		assertEquals(1, ocm.invokeActionReturnList("JobServicesAt", params("Address", "127.0.0.1"), Map.class).size());
		List<Object> pings = new ArrayList<Object>();
		sld.addFunction("Ping", true, (p, ex) -> {
			pings.add(p.get("Text"));
			return null;
		});
		// The space in "a b" must reach the handler unchanged, and the list shows that both calls
		// arrived in order.
		ocm.invokeFunctionNoResult("Ping", params("Text", "a b"));
		ocm.invokeActionNoResult("Ping", params("Text", "c"));
		assertEquals("[a b, c]", pings.toString());
	}

	/** The HttpClient-based manager: a function call (the log-on) and a query in plain JSON. */
	@Test
	public void httpClientManagerInvokesFunctionThenQueries() {
		ODataClientManager ocm = ODataClientManagerFactory.getODataHttpClientManager(sld.getServiceUrl());
		// This manager returns plain JSON, so the function's result sits in the map under the
		// function's name.
		Map result = ocm.invokeFunction("LogonByServiceToken", params("Token", "sld-stand-in-token"), Map.class);
		assertEquals(Boolean.TRUE, result.get("LogonByServiceToken"));
		assertTrue(ocm.getCookies().containsKey(SldServer.SESSION_COOKIE));
		List<Map> jobServices = ocm.query("JobServices", Map.class);
		assertEquals(1, jobServices.size());
		assertEquals("127.0.0.1", jobServices.get(0).get("Address"));
		assertEquals(0, ocm.query("JobServices", params("$filter", "Address eq 'other host'"), Map.class).size());

		// a function is called with the method asked for, GET when none is named
		sld.addFunction("Method", true, (p, ex) -> params("Method", ex.getRequestMethod() + " " + p.get("Text")));
		assertEquals("GET a b", ocm.invokeFunction("Method", params("Text", "a b"), Map.class).get("Method"));
		assertEquals("POST c", ocm.invokeFunction("Method", params("Text", "c"), Map.class, "POST").get("Method"));
		sld.addFunction("Methods", true, (p, ex) -> Collections.singletonList(params("Method", ex.getRequestMethod())));
		// Null parameters are accepted, and the call still goes out as GET.
		assertEquals("GET", ocm.invokeFunctionReturnList("Methods", null, Map.class).get(0).get("Method"));
	}

	@Test
	public void errorsCarryStatusCodeAndMessage() {
		ODataClientManager ocm = ODataClientManagerFactory.getODataClientManager(sld.getServiceUrl());
		try {
			// This new manager has not logged on, so the server answers 401 with its Unauthorized
			// code.
			ocm.query("JobServices", Map.class);
			fail();
		} catch (ODataClientException e) {
			assertEquals(401, e.getHttpStatus());
			assertEquals("Unauthorized", e.getErrorCode());
			assertTrue(e.getMessage().contains("Session"));
		}
		// a 401 whose body is no JSON keeps its status, so the login is renewed
		sld.addRoute(SldServer.SERVICE_PATH + "/Html401",
				ex -> SldServer.send(ex, 401, "text/html", "<html>expired</html>".getBytes(StandardCharsets.UTF_8)));
		try {
			// The body is HTML, yet the exception still carries 401 instead of losing the status.
			ocm.getEntity("Html401", Map.class);
			fail();
		} catch (ODataClientException e) {
			assertEquals(401, e.getHttpStatus());
		}
		// a change or a function without a result that the server refuses
		try {
			// Calls that return no result still turn a refused request into an exception instead
			// of returning quietly.
			ocm.updateEntity("JobServices(1)", params("Status", 3));
			fail();
		} catch (ODataClientException e) {
			assertEquals(401, e.getHttpStatus());
		}
		try {
			ocm.invokeFunctionNoResult("Ping", params("Text", "a"));
			fail();
		} catch (ODataClientException e) {
			assertEquals(401, e.getHttpStatus());
		}

		// the HttpClient-based manager throws them as well: an error status, and an answer that is no JSON
		ODataClientManager http = ODataClientManagerFactory.getODataHttpClientManager(sld.getServiceUrl());
		try {
			http.invokeFunction("LogonByServiceToken", params("Token", "wrong"), Map.class);
			fail();
		} catch (ODataClientException e) {
			assertEquals(401, e.getHttpStatus());
		}
		sld.addRoute(SldServer.SERVICE_PATH + "/Html200",
				ex -> SldServer.send(ex, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8)));
		try {
			http.invokeFunctionReturnList("Html200", null, Map.class);
			fail();
		} catch (ODataClientException e) {
			// A 200 whose body is not JSON has no error status to report, so the exception carries
			// -1.
			assertEquals(-1, e.getHttpStatus());
		}
		try {
			http.query("Html200", Map.class);
			fail();
		} catch (ODataClientException e) {
			assertEquals(-1, e.getHttpStatus());
		}
	}

	@Test
	public void keepsEverySetCookie() throws Exception {
		sld.addRoute("/cookies", ex -> {
			ex.getResponseHeaders().add("Set-Cookie", "A=1; Path=/");
			ex.getResponseHeaders().add("Set-Cookie", "B=x==; HttpOnly");
			SldServer.send(ex, 200, null, null);
		});
		// Starts with an empty cookie map, and open collects the cookies of the answer.
		CustomHttpsConnection conn = new CustomHttpsConnection(new HashMap<String, String>());
		conn.open("GET", "http://127.0.0.1:" + sld.getPort() + "/cookies");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("A", "1");
		expected.put("B", "x==");
		// Both Set-Cookie headers are kept, each reduced to name and value. Attributes such as
		// Path and HttpOnly are dropped, and the "==" inside B's value survives.
		assertEquals(expected, conn.getCookies());

		// the trust set-up ran once; its hostname verifier does not call itself
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		new CustomHttpsConnection(new HashMap<String, String>());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
		// The verifier answers false for localhost with no session, instead of calling itself.
		assertFalse(verifier.verify("localhost", null));
	}
}
