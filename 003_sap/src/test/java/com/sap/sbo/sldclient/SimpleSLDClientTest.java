/*
 * Tests SimpleSLDClient against one SldServer stub shared by the whole class. It covers logons by
 * service user, token, named user and company user; reads of database servers, companies and
 * service layers, keys and the SAML2 certificate; and whether the HTTPS defaults reject a
 * self-signed certificate. The first test moves service layer 1 to another service unit and then
 * moves it back, so the shared stub is left as it was found.
 */
package com.sap.sbo.sldclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import com.sap.sbo.sldclient.model.CompanyInfo;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sld.SldServer;

public class SimpleSLDClientTest {

    private static SldServer sld;

    @BeforeClass
    public static void startSld() throws Exception {
        // The stub is started once for the class, so state that one test writes is seen by the
        // next.
        sld = SldServer.start(0, null);
    }

    @AfterClass
    public static void stopSld() {
        sld.stop();
    }

    @Test
    public void serviceUserReadsDatabaseServersAndServiceLayers() {
        SLDClient client = new SimpleSLDClient(sld.getServiceUrl());
        // Before a successful logon, the data calls give an empty list rather than an error.
        assertTrue("no data without a logon", client.getDatabaseInstances().isEmpty());
        assertFalse(client.logonByServiceUser("serviceuser", "wrong"));
        assertTrue(client.logonByServiceUser("serviceuser", "servicepass"));

        List<ServerInfo> servers = client.getDatabaseInstances();
        assertEquals(1, servers.size());
        ServerInfo db = servers.get(0);
        assertEquals("localhost:30015", db.getServerName());
        assertEquals("HANADB", db.getDbType());
        assertEquals("SYSTEM", db.getUserName());
        assertEquals("manager", db.getPassword());
        assertFalse(db.isTLSEnabled());
        // The lookup by server name returns a list whose first entry equals the server read above,
        // and an unknown name gives an empty list.
        assertEquals(db, client.getDatabaseInstanceByName("localhost:30015").get(0));
        assertTrue(client.getDatabaseInstanceByName("nohost:1").isEmpty());

        List<CompanyInfo> companies = client.getCompanyList(db.getId());
        assertEquals("SBODEMOUS", companies.get(0).getDbName());
        assertEquals(companies, client.getCompanyList("localhost:30015", "HANADB"));

        assertEquals("http://localhost:50000", client.getServiceLayerUrlByDatabase("localhost:30015"));
        assertNull(client.getServiceLayerUrlByDatabase("nohost:1"));
        assertEquals("http://localhost:50000", client.getServiceLayerUrlById(1));
        assertEquals(Integer.valueOf(1), client.getServiceUnitIdByDBServer("localhost:30015"));
        // Moving service layer 1 to unit 7 returns 200, and unit 7 has no database server, so the
        // next read is null. Moving it back to unit 1 restores the link to localhost:30015.
        assertEquals(Integer.valueOf(200), client.updateServiceLayerServiceUnitId(1, 7));
        assertNull("service unit 7 has no database server", client.getServiceLayerDBServer(1));
        assertEquals(Integer.valueOf(200), client.updateServiceLayerServiceUnitId(1, 1));
        assertEquals("localhost:30015", client.getServiceLayerDBServer(1));

        assertEquals(1, client.getDatabaseInstancesWithAdminCredential("SYSTEM", "manager").size());
        assertTrue(client.getDatabaseInstancesWithAdminCredential("SYSTEM", "x").isEmpty());
        // Company credentials select the server whose company SBODEMOUS accepts manager/mgr-pass,
        // and a wrong password gives null.
        assertEquals(db, client.getDatabaseInstanceWithCompanyCredential("localhost:30015", "SBODEMOUS", "manager", "mgr-pass", null));
        assertNull(client.getDatabaseInstanceWithCompanyCredential("localhost:30015", "SBODEMOUS", "manager", "x", null));
    }

    @Test
    public void otherLogonsKeysAndCertificate() throws Exception {
        // the address without the service path, as SmtpClient passes it
        SimpleSLDClient client = new SimpleSLDClient("http://127.0.0.1:" + sld.getPort() + "/");
        // The DKey the client returns must equal the Base64-decoded Key column of the stub's first
        // DKeys row, and an unknown ID gives null.
        assertArrayEquals(Base64.getDecoder().decode(sld.getStore().query("DKeys", null).get(0).get("Key").toString()),
            client.getDKey("1"));
        assertNull(client.getDKey("2"));
        // The certificate comes back as the Base64 form of the identity provider certificate's
        // encoding.
        assertEquals(Base64.getEncoder().encodeToString(sld.getIdp().getCertificate().getEncoded()), client.getSaml2Certificate());

        assertFalse(client.logonByServiceToken("wrong"));
        assertTrue(client.logonByServiceToken("sld-stand-in-token"));
        assertTrue(client.logonByNamedUser("admin", "admin-pass"));
        // The company user logs on only to a company that exists on that server.
        assertFalse(client.logonBySBOUser("manager", "mgr-pass", "localhost:30015", "OTHERDB"));
        assertTrue(client.logonBySBOUser("manager", "mgr-pass", "localhost:30015", "SBODEMOUS"));
        // With the SLD unreachable on port 1, the logon reports false instead of throwing.
        assertFalse("SLD unreachable", new SimpleSLDClient("http://127.0.0.1:1").logonByServiceUser("serviceuser", "servicepass"));
    }

    @Test
    public void httpsChecksTheServersIdentity() throws Exception {
        new HttpsConnection(); // sets the JVM-wide HTTPS defaults
        GreenMail smtps = new GreenMail(ServerSetupTest.SMTPS.dynamicPort()); // a self-signed certificate
        smtps.start();
        try {
            ((HttpURLConnection) new URL("https://127.0.0.1:" + smtps.getSmtps().getPort() + "/").openConnection()).getResponseCode();
            fail("an untrusted certificate was accepted");
        } catch (SSLHandshakeException expected) {
        } finally {
            smtps.stop();
        }
    }
}
