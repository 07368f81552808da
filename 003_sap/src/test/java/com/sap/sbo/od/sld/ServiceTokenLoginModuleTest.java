/*
 * Checks ServiceTokenLoginModule through a login-required OData client against one SLD server for
 * the class. CountingLogin counts each login call before handing it to the real module, so the
 * test can tell a reused session from a new login. A bad token shows up as an ODataClientException
 * carrying HTTP status 401.
 */
package com.sap.sbo.od.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sap.sbo.odatathinclient.ODataClientException;
import com.sap.sbo.odatathinclient.ODataClientManager;
import com.sap.sbo.odatathinclient.ODataClientManagerFactory;
import com.sap.sbo.odatathinclient.format.FormatType;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sld.SldServer;

/** The login-checked manager logs in by service token on first use and again after the session is dropped. */
public class ServiceTokenLoginModuleTest {
	private static SldServer sld;

	@BeforeClass
	public static void start() throws Exception {
		sld = SldServer.start(0);
	}

	@AfterClass
	public static void stop() {
		sld.stop();
	}

	static class CountingLogin extends ServiceTokenLoginModule {
		int logins;

		CountingLogin(String token) {
			super(token);
		}

		@Override
		public void login(ODataClientManager ocm) {
			// The count is taken before super.login, so a failing login is counted too.
			logins++;
			super.login(ocm);
		}
	}

	@Test
	public void logsInOnFirstUseAndAfterSessionLoss() {
		CountingLogin login = new CountingLogin("sld-stand-in-token");
		ODataClientManager ocm = ODataClientManagerFactory.getLoginRequiredODataClientManager(sld.getServiceUrl(),
				FormatType.VERBOSE_JSON, login);
		assertEquals(1, ocm.query("JobServices", Map.class).size());
		assertEquals("127.0.0.1", ocm.getEntity("JobServices(1)", Map.class).get("Address"));
		// The query and the entity read share the one login.
		assertEquals(1, login.logins);

		// dropSessions makes the server reject the old session, so the client's next query
		// triggers the second login.
		sld.dropSessions();
		assertEquals(1, ocm.query("JobServices", Map.class).size());
		assertEquals(2, login.logins);
	}

	@Test
	public void wrongTokenFails() {
		ODataClientManager ocm = ODataClientManagerFactory.getLoginRequiredODataClientManager(sld.getServiceUrl(),
				FormatType.VERBOSE_JSON, new ServiceTokenLoginModule("wrong"));
		try {
			ocm.query("JobServices", Map.class);
			// fail throws AssertionError, which the catch below does not intercept.
			fail();
		} catch (ODataClientException e) {
			assertEquals(401, e.getHttpStatus());
		}
	}
}
