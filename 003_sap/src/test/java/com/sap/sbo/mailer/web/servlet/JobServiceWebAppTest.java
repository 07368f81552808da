/*
 * Exercises the web app only through its JSON HTTP endpoints, with every server on a free local
 * port. start wires the servers in dependency order: database, SLD, a Service Layer given the
 * database login and SLD URL, SLD records naming the database and Service Layer, SMTP, the machine
 * configuration, then Jetty. The servers and saved settings are static and shared, so settings one
 * test saves are still there in the next; useDemoCompany lets a test not depend on order. call is
 * the one HTTP helper, and get and put assert its status.
 */
package com.sap.sbo.mailer.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sap.sbo.alert.service.AlertSettings;
import com.sap.sbo.config.ConfigUtils;
import com.sap.sbo.mailer.resource.MailerConfig;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.CipherUtils;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.db.DbServer;
import stubs.servicelayer.ServiceLayerServer;
import stubs.sld.SldServer;

/** The web app of src/main/webapp in Jetty, on-premise, against the SLD, database, Service Layer and SMTP stand-ins. */
public class JobServiceWebAppTest {

    private static SldServer sld;
    private static DbServer db;
    private static ServiceLayerServer sl;
    private static GreenMail smtp;
    private static Server jetty;
    private static WebAppContext webApp;
    private static String base;
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void start() throws Exception {
        db = DbServer.start();
        sld = SldServer.start(0, null);
        // The Service Layer needs the database URL and the SLD service URL, so it starts after
        // both.
        sl = ServiceLayerServer.start(0, db.getUrl(), DbServer.USER, DbServer.PASSWORD, sld.getServiceUrl(), null);
        // Record 1 of DatabaseInstances is the one the dbInstances endpoint reports, and the one
        // that id 1 selects in companyDatabases and databaseSettings.
        sld.getStore().update("DatabaseInstances", 1, map("Name", "localhost:" + db.getPort()), true);
        sld.getStore().update("ServiceLayers", 1, map("Url", "http://127.0.0.1:" + sl.getPort()), true);
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // The mailer settings test uses the login jobs with password mail-pass; a wrong password
        // there fails authentication.
        smtp.setUser("jobs@example.com", "jobs", "mail-pass");

        // catalina.home is target/test-classes (surefire): the machine configuration is target/Conf/b1-local-machine.xml
        File conf = new File(System.getProperty("catalina.home"), "../Conf/b1-local-machine.xml");
        // The Conf folder may not exist yet, so it is created before the write.
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), ("<configuration><node name=\"SLD\"><leaf name=\"SLDAddress\"><value>http://127.0.0.1:" + sld.getPort()
            + "</value></leaf><leaf name=\"ServiceUser\"><value>serviceuser</value></leaf><leaf name=\"ServiceUserPassword\"><value>"
            + "servicepass</value></leaf></node></configuration>").getBytes("UTF-8"));
        // Starting with no settings files and an empty cache gives the defaults, such as the alert
        // user AlertSvc asserted later.
        FileUtils.deleteDirectory(new File(ConfigUtils.getSettingsFolder()));
        XmlConfigMgr.INSTANCE.clearCache();

        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        webApp = new WebAppContext("src/main/webapp", "/");
        // With parent loader priority the web app uses the test's classes, so the test's
        // XmlConfigMgr.INSTANCE is the app's own and the tests can read saved settings directly.
        webApp.setParentLoaderPriority(true);
        jetty.setHandler(webApp);
        jetty.start();
        // Port 0 was bound, so the real port is read from the first connector.
        base = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The alert service is stopped through the app before Jetty goes down, in case a test left
        // it running.
        call("POST", "/alert/controller/stop", null);
        jetty.stop();
        smtp.stop();
        sl.stop();
        sld.stop();
        db.stop();
    }

    @Test
    public void databaseServersComeFromTheSldAndTheMailerConnects() throws Exception {
        JsonNode servers = get("/mailer/config/dbInstances");
        assertEquals("localhost:" + db.getPort(), servers.get(0).get("serverName").getTextValue());
        // certPath must not appear in the JSON, and no key store file for this server may be
        // written under the classes root.
        assertFalse("the key store path is not serialized", servers.get(0).has("certPath"));
        assertFalse(new File(getClass().getResource("/").getFile(), "META-INF/saphana_localhost_" + db.getPort() + "_tls.keystore").exists());
        // id=1 names the SLD database instance record set up in start.
        assertEquals("SBODEMOUS", get("/mailer/config/companyDatabases?id=1").get(0).get("dbName").getTextValue());

        useDemoCompany();
        JsonNode ds = get("/mailer/config/databaseSettings");
        assertEquals("HANADB", ds.get("dbType").getTextValue());
        // Status Running and version 2.00.070 are reported once the mailer has connected.
        assertEquals("Running", ds.get("status").getTextValue());
        assertEquals("2.00.070", ds.get("version").getTextValue());
        assertEquals("running", get("/mailer/config/status").get("status").getTextValue());

        // Each of stop, start and restart is checked through the status endpoint.
        call("POST", "/mailer/config/stop", null);
        assertEquals("stopped", get("/mailer/config/status").get("status").getTextValue());
        call("POST", "/mailer/config/start", null);
        assertEquals("running", get("/mailer/config/status").get("status").getTextValue());
        call("POST", "/mailer/config/restart", null);
        assertEquals("running", get("/mailer/config/status").get("status").getTextValue());
        // This setup is on-premise, so info reports hosting false.
        assertFalse(get("/mailer/config/info").get("hosting").getBooleanValue());
        assertEquals(204, call("POST", "/mailer/config/logoff", null).statusCode());
    }

    @Test
    public void mailerSettingsKeepTheirPasswordAndTestTheSmtpServer() throws Exception {
        put("/mailer/config/mailerSettings", "{\"smtpHost\":\"127.0.0.1\",\"smtpPort\":" + smtp.getSmtp().getPort()
            + ",\"username\":\"jobs\",\"password\":\"mail-pass\"}");
        MailerSettings stored = XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class);
        // The stored password is the encrypted form, not the text sent, and it decrypts back to
        // that text.
        assertNotEquals("mail-pass", stored.getPassword());
        assertEquals("mail-pass", CipherUtils.decrypt(stored.getPassword()));
        JsonNode ms = get("/mailer/config/mailerSettings");
        // GET masks the password as MailerConfig.DUMMY_PWD.
        assertEquals(MailerConfig.DUMMY_PWD, ms.get("password").getTextValue());

        // Sends back the JSON exactly as GET returned it, with the mask included.
        put("/mailer/config/mailerSettings", ms.toString());
        assertEquals("the masked password keeps the stored one", stored.getPassword(),
            XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class).getPassword());
        // The test connection succeeds with the mask, so the endpoint falls back to the stored
        // password; after that, a wrong password gives the authentication message.
        assertEquals("ok", testSmtp(ms.toString()).get("status").getTextValue());
        ((ObjectNode) ms).put("password", "wrong");
        assertEquals("Username or password is incorrect.", testSmtp(ms.toString()).get("description").getTextValue());
        // The socket is closed when the try ends, which leaves a port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            ((ObjectNode) ms).put("smtpPort", closed.getLocalPort());
        }
        assertEquals("Cannot connect to SMTP server.", testSmtp(ms.toString()).get("description").getTextValue());

        put("/mailer/config/faxSettings", "{\"faxServer\":\"fax.example.com\",\"sendErrNotification\":true}");
        assertTrue(get("/mailer/config/messageEncodings").get("messageEncoding").toString().contains("English (United States)"));

        // Restarting the web app after clearing the cache forces the settings to be read back from
        // their files, which proves that the mailer and fax settings were both saved.
        webApp.stop();
        XmlConfigMgr.INSTANCE.clearCache();
        webApp.start();
        assertEquals(smtp.getSmtp().getPort(), get("/mailer/config/mailerSettings").get("smtpPort").getIntValue());
        assertEquals("mail-pass", CipherUtils.decrypt(XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class).getPassword()));
        JsonNode fax = get("/mailer/config/faxSettings");
        assertEquals("fax.example.com", fax.get("faxServer").getTextValue());
        assertTrue(fax.get("sendErrNotification").getBooleanValue());
    }

    @Test
    public void alertServiceStartsStopsAndKeepsItsUser() throws Exception {
        // Saves the demo company so that this test does not depend on another test having done it.
        useDemoCompany();
        assertTrue(get("/alert/controller/isLinuxInstallation").getBooleanValue());
        // AlertSvc is the default user, because the settings folder was deleted in start.
        assertEquals("AlertSvc", get("/alert/controller/getAlertSettings").get("sboUser").getTextValue());
        assertTrue(JSON.readTree(call("POST", "/alert/controller/start", null).body()).get("succeed").getBooleanValue());
        assertEquals("RUNNING", get("/alert/controller/status").getTextValue());
        assertTrue(call("GET", "/alert/controller/getJobStatus?company=1", null).body().contains("Executor"));

        // Changing the user answers 204 and leaves the service running.
        assertEquals(204, call("POST", "/alert/controller/setAlertSettings", "{\"sboUser\":\"manager\"}").statusCode());
        assertEquals("RUNNING", get("/alert/controller/status").getTextValue());
        // Clearing the alert settings from the cache makes the next read come from the saved file.
        XmlConfigMgr.INSTANCE.clearCache(AlertSettings.class);
        assertEquals("manager", get("/alert/controller/getAlertSettings").get("sboUser").getTextValue());

        assertTrue(JSON.readTree(call("POST", "/alert/controller/stop", null).body()).get("succeed").getBooleanValue());
        assertEquals("STOPPED", get("/alert/controller/status").getTextValue());
    }

    /** Server 1 of the SLD (the database stand-in) with its company; unchanged settings are left as they are. */
    private static void useDemoCompany() throws Exception {
        put("/mailer/config/databaseSettings", "{\"id\":1,\"companyDBs\":[{\"id\":1,\"dbName\":\"SBODEMOUS\"}]}");
        // The server name is filled in from SLD record 1, although the request gave only its id.
        assertEquals("localhost:" + db.getPort(), get("/mailer/config/databaseSettings").get("serverName").getTextValue());
    }

    private static JsonNode testSmtp(String settings) throws Exception {
        return JSON.readTree(call("POST", "/mailer/config/testSmtpConnection", settings).body());
    }

    /**
     * Asserts a 200 status, using the path as the failure message, and parses the body as JSON.
     */
    private static JsonNode get(String path) throws Exception {
        HttpResponse<String> r = call("GET", path, null);
        assertEquals(path, 200, r.statusCode());
        return JSON.readTree(r.body());
    }

    private static void put(String path, String json) throws Exception {
        assertEquals(path, 204, call("PUT", path, json).statusCode());
    }

    private static HttpResponse<String> call(String method, String path, String json) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json");
        // Every request is sent as JSON; a null body becomes an empty one.
        req.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(key, value);
        return m;
    }
}
