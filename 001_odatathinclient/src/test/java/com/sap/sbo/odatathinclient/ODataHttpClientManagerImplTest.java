package com.sap.sbo.odatathinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sld.SldServer;

/** The HttpClient-based manager: a function call (the log-on) and a query in plain JSON. */
public class ODataHttpClientManagerImplTest {
	private static SldServer sld;

	@BeforeClass
	public static void start() throws Exception {
		sld = SldServer.start(0);
	}

	@AfterClass
	public static void stop() {
		sld.stop();
	}

	@Test
	public void invokeFunctionThenQuery() {
		ODataClientManager ocm = ODataClientManagerFactory.getODataHttpClientManager(sld.getServiceUrl());
		Map result = ocm.invokeFunction("LogonByServiceToken",
				ODataClientManagerTest.params("Token", "sld-stand-in-token"), Map.class);
		assertEquals(Boolean.TRUE, result.get("LogonByServiceToken"));
		assertTrue(ocm.getCookies().containsKey(SldServer.SESSION_COOKIE));
		List<Map> jobServices = ocm.query("JobServices", Map.class);
		assertEquals(1, jobServices.size());
		assertEquals("127.0.0.1", jobServices.get(0).get("Address"));
	}
}
