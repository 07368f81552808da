/*
 * Runs MailerServletManager directly, with no servlet container, against database and Service
 * Layer servers shared by the class and a fresh SLD server per test. startDatabase builds a second
 * company by copying company.sql with SBODEMOUS renamed to SBODEMO2, and it shortens SldClientOD's
 * poll period. setUp points the SLD records at the shared servers and writes a machine
 * configuration with only an SLD address and token. Tests change SLD entities and poll companies()
 * until it matches; it joins the saved database settings, MessageMgr's entities and AlertManager's
 * workers into one string.
 */
package com.sap.sbo.od.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sap.sbo.alert.service.AlertManager;
import com.sap.sbo.alert.service.AlertSettings;
import com.sap.sbo.config.ConfigUtils;
import com.sap.sbo.mailer.mail.MessageMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.CipherUtils;
import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.mailer.web.servlet.MailerServletManager;
import com.sap.sbo.odatathinclient.ODataClientManager;
import com.sap.sbo.odatathinclient.ODataClientManagerFactory;
import com.sap.sbo.odatathinclient.format.FormatType;
import com.sap.sbo.sldclient.model.CompanyInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.db.DbServer;
import stubs.servicelayer.ServiceLayerServer;
import stubs.sld.SldServer;

/**
 * Hosted mode: the web app's start (MailerServletManager with SldClientOD) and how the job service follows the SLD,
 * against the SLD, database and Service Layer stand-ins. Tenant 11 holds company database 1 (SBODEMOUS); the changes
 * are made through OData calls on the SLD.
 */
public class HostedModeTest {

    private static final File MACHINE_CONF = new File(ConfigUtils.getb1localmachinePath());
    private static DbServer db;
    private static ServiceLayerServer sl;
    private SldServer sld;
    private ODataClientManager operator;
    /**
     * JUnit makes a new test instance per test, so each test gets its own manager, and tearDown
     * cancels it.
     */
    private final MailerServletManager manager = new MailerServletManager();

    @BeforeClass
    public static void startDatabase() throws Exception {
        // a second company database, SBODEMO2 (company database 2)
        File company2 = File.createTempFile("company2", ".sql");
        company2.deleteOnExit();
        String script = new String(DbServer.class.getResourceAsStream("/db/company.sql").readAllBytes(), StandardCharsets.UTF_8);
        Files.write(company2.toPath(), script.replace("SBODEMOUS", "SBODEMO2").getBytes(StandardCharsets.UTF_8));
        // The database starts on a free port and is also given the SBODEMO2 script's path.
        db = DbServer.start(0, company2.getPath());
        // The SLD URL given here, port 1 on localhost, is not the per-test SLD, which only starts
        // in setUp.
        sl = ServiceLayerServer.start(0, db.getUrl(), DbServer.USER, DbServer.PASSWORD, "http://127.0.0.1:1", null);
        // 200 ms polls keep the waits short; for example, startRegistered sleeps three polls, 600
        // ms, for the first look.
        SldClientOD.pollMillis = 200;
    }

    @AfterClass
    public static void stopDatabase() throws Exception {
        // Puts back a 60000 ms poll period, then removes the hosted machine configuration and
        // SLDInfo so that other test classes do not see them.
        SldClientOD.pollMillis = 60 * 1000;
        sl.stop();
        db.stop();
        MACHINE_CONF.delete();
        DeploymentMode.INSTANCE.SLDInfo = null;
    }

    @Before
    public void setUp() throws Exception {
        sld = SldServer.start(0, null);
        String server = "localhost:" + db.getPort();
        // Service unit 1's common database is pointed at the shared database by rewriting the
        // nested DatabaseInstance name and saving the record back.
        Map<String, Object> su = sld.getStore().get("ServiceUnits", 1);
        ((Map<String, Object>) ((Map<String, Object>) su.get("CommonDatabase")).get("DatabaseInstance")).put("Name", server);
        sld.getStore().update("ServiceUnits", 1, su, false);
        sld.getStore().update("DatabaseInstances", 1, Collections.singletonMap("Name", server), true);
        sld.getStore().update("ServiceLayers", 1, Collections.singletonMap("Url", sl.getUrl()), true);
        // hosted: no service user, the service token as password
        MACHINE_CONF.getParentFile().mkdirs();
        Files.write(MACHINE_CONF.toPath(), ("<configuration><node name=\"SLD\"><leaf name=\"SLDAddress\"><value>http://127.0.0.1:"
            + sld.getPort() + "</value></leaf><leaf name=\"ServiceUserPassword\"><value>sld-stand-in-token</value></leaf></node>"
            + "</configuration>").getBytes(StandardCharsets.UTF_8));
        // Alert user manager and default mailer settings are saved before each start.
        AlertSettings as = new AlertSettings();
        as.setSboUser("manager");
        XmlConfigMgr.INSTANCE.setSettings(as, AlertSettings.class);
        XmlConfigMgr.INSTANCE.setSettings(new MailerSettings(), MailerSettings.class);
        // operator logs in with the same token that the machine configuration holds.
        operator = ODataClientManagerFactory.getLoginRequiredODataClientManager(sld.getServiceUrl(), FormatType.VERBOSE_JSON,
            new ServiceTokenLoginModule("sld-stand-in-token"));
    }

    @After
    public void tearDown() {
        // Undoes the process-wide effects of a start before the SLD goes down: the manager's task,
        // the SLD listener, the alert service and the mailer's company entities.
        manager.cancel();
        SldClientOD.INSTANCE.setSldClientODListener(null);
        AlertManager.getInstance().stop();
        MessageMgr.INSTANCE.clear();
        sld.stop();
    }

    private void start(String jobAddress) {
        // The proxy answers getInitParameter("job_address") with jobAddress and every other call
        // with null.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ServletContext.class }, (proxy, method, args) -> "getInitParameter".equals(method.getName())
                && "job_address".equals(args[0]) ? jobAddress : null);
        manager.contextInitialized(new ServletContextEvent(context));
    }

    /** The companies in the saved settings, the mailer's and the alert service's (company database ids). */
    private static String companies() throws Exception {
        // Sorted sets keep the text stable, for example saved [1 SBODEMOUS, 2 SBODEMO2] mailer [1,
        // 2] alert [1, 2].
        TreeSet<String> saved = new TreeSet<String>();
        for (CompanyInfo ci : XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class).getCompanyDBs()) {
            saved.add(ci.getId() + " " + ci.getDbName());
        }
        // dbEntities is private, so its keys, the mailer's company ids, are read by reflection.
        Field entities = MessageMgr.class.getDeclaredField("dbEntities");
        entities.setAccessible(true);
        TreeSet<String> alert = new TreeSet<String>();
        // Only ids 1 and 2 are checked; an id counts for the alert service only while the service
        // runs and has a non-empty job worker status for that id.
        for (String id : new String[] { "1", "2" }) {
            if (AlertManager.getInstance().isRunning() && !AlertManager.getInstance().getJobWorkerStatus(id).isEmpty()) {
                alert.add(id);
            }
        }
        return "saved " + saved + " mailer " + new TreeSet<Object>(((Map<?, ?>) entities.get(MessageMgr.INSTANCE)).keySet())
            + " alert " + alert;
    }

    private static <T> void waitFor(T expected, Supplier<T> actual) throws InterruptedException {
        // Polls up to 300 times, 100 ms apart, which is about 30 s, then asserts once more so that
        // a failure shows the last value.
        for (int i = 0; i < 300 && !expected.equals(actual.get()); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.get());
    }

    /**
     * Wraps companies() as a Supplier and turns its checked exception into an unchecked one.
     */
    private static String state() {
        try {
            return companies();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void startRegistered() throws Exception {
        start("127.0.0.1");
        waitFor("saved [1 SBODEMOUS] mailer [1] alert [1]", HostedModeTest::state);
        Thread.sleep(3 * SldClientOD.pollMillis); // the monitoring's first look
    }

    /**
     * Builds a Tenants entity; LinkedHashMap keeps the keys ID, ServiceUnitID and CompanyDatabase
     * in insertion order.
     */
    private static Map<String, Object> tenant(int id, int serviceUnit, int companyId, String company) {
        Map<String, Object> companyDb = new LinkedHashMap<String, Object>();
        companyDb.put("ID", companyId);
        companyDb.put("Name", company);
        Map<String, Object> tenant = new LinkedHashMap<String, Object>();
        tenant.put("ID", id);
        tenant.put("ServiceUnitID", serviceUnit);
        tenant.put("CompanyDatabase", companyDb);
        return tenant;
    }

    @Test
    public void startRegisteredRebuildsSettingsFromTheSldAndStartsForTheTenantsCompanies() throws Exception {
        // Saving empty database settings beforehand means the values checked below must have been
        // rebuilt from the SLD.
        XmlConfigMgr.INSTANCE.setSettings(new DatabaseSettings(), DatabaseSettings.class);
        startRegistered();
        DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
        assertEquals("HANADB localhost:" + db.getPort() + " SYSTEM", dbs.getDbType() + " " + dbs.getServerName() + " " + dbs.getUserName());
        assertEquals("running", MessageMgr.INSTANCE.getMailerStatus().getStatus());
        assertTrue(AlertManager.getInstance().isRunning());
    }

    @Test
    public void startNotRegisteredLogsAndStartsNothingAndAJobAddressLeftUnsetStopsTheStart() throws Exception {
        start("10.0.0.9");
        assertEquals("saved [] mailer [] alert []", companies());
        assertEquals("stopped", MessageMgr.INSTANCE.getMailerStatus().getStatus());
        try {
            start("%JOB_ADDRESS%");
            // AssertionError is not a RuntimeException, so it escapes the catch and fails the
            // test.
            throw new AssertionError("started");
        } catch (RuntimeException e) {
            assertEquals("job_address is not configured in conf/job.xml before job service initialized.", e.getMessage());
        }
    }

    @Test
    public void tenantsAddedAndRemovedOnTheSldJoinAndLeaveTheJobService() throws Exception {
        startRegistered();
        // Tenant 12 on service unit 1 brings company 2 into all three lists.
        operator.addEntity("Tenants", tenant(12, 1, 2, "SBODEMO2"));
        waitFor("saved [1 SBODEMOUS, 2 SBODEMO2] mailer [1, 2] alert [1, 2]", HostedModeTest::state);
        // Deleting tenant 11 takes company 1 out again.
        operator.deleteEntity("Tenants(11)");
        waitFor("saved [2 SBODEMO2] mailer [2] alert [2]", HostedModeTest::state);
    }

    @Test
    public void stoppedWebAppStopsItsServicesAndNoLongerFollowsTheSld() throws Exception {
        startRegistered();
        manager.contextDestroyed(null);
        assertFalse(AlertManager.getInstance().isRunning());
        operator.addEntity("Tenants", tenant(12, 1, 2, "SBODEMO2"));
        // Five polls, 1000 ms, would give the monitoring time to pick up the new tenant; the saved
        // settings keep company 1, while the mailer and alert lists stay empty.
        Thread.sleep(5 * SldClientOD.pollMillis);
        assertEquals("saved [1 SBODEMOUS] mailer [] alert []", companies());
    }

    @Test
    public void anotherServiceUnitClearsResyncsAndRestarts() throws Exception {
        startRegistered();
        // Service unit 2 is a copy of unit 1 with a new ID; moving JobServices(1) onto it, with
        // tenant 21, leaves only company 2.
        Map<String, Object> su = sld.getStore().get("ServiceUnits", 1);
        su.put("ID", 2);
        operator.addEntity("ServiceUnits", su);
        operator.addEntity("Tenants", tenant(21, 2, 2, "SBODEMO2"));
        Map<String, Object> job = sld.getStore().get("JobServices", 1);
        job.put("ServiceUnitID", 2);
        operator.updateEntity("JobServices(1)", job);
        waitFor("saved [2 SBODEMO2] mailer [2] alert [2]", HostedModeTest::state);
        assertTrue(AlertManager.getInstance().isRunning());
    }

    @Test
    public void smtpStatusReachesTheSld() throws Exception {
        startRegistered();
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        smtp.setUser("mailer", "right");
        int closed;
        // The socket closes at the end of the try, which leaves a port nobody listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        MailerSettings ms = new MailerSettings();
        // The traced outcomes are: default settings report 1, anonymous login to the running
        // server 0, a wrong password 4, and the closed port 3.
        assertEquals(1, report(ms));
        ms.setSmtpHost("127.0.0.1");
        ms.setSmtpPort(smtp.getSmtp().getPort());
        ms.setAnonymous(true);
        assertEquals(0, report(ms));
        ms.setAnonymous(false);
        ms.setUsername("mailer");
        // The password is stored in encrypted form, as saved settings hold it.
        ms.setPassword(CipherUtils.encrypt("wrong"));
        assertEquals(4, report(ms));
        smtp.stop();
        ms.setSmtpPort(closed);
        assertEquals(3, report(ms));
    }

    /** One run of the timer task: the SMTP check, reported into JobServices(1).Status. */
    private int report(MailerSettings ms) throws Exception {
        XmlConfigMgr.INSTANCE.setSettings(ms, MailerSettings.class);
        // Status is reset to -1 first so that a value left by an earlier run cannot pass.
        sld.getStore().update("JobServices", 1, Collections.singletonMap("Status", -1), true);
        // run performs one check before returning, so the status can be read right after it.
        manager.run();
        return ((Number) sld.getStore().get("JobServices", 1).get("Status")).intValue();
    }
}
