/*
 * Starts and stops the AlertManager singleton against a database server and a Service Layer
 * server, both started again for each test, and one SLD server for the whole class. Tests check
 * the calls the Service Layer server records and the rows in OBSJ and BSJ1. setUp points the SLD
 * store at the current servers and writes database and alert settings into XmlConfigMgr. It also
 * clears the credential cache and writes the machine configuration that machine() parses into
 * DeploymentMode.INSTANCE.SLDInfo. These singletons are shared state, so each test relies on setUp
 * and tearDown to reset them. The workers run on their own timing, so assertions poll through
 * waitFor instead of checking once.
 */
package com.sap.sbo.alert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;
import com.sap.sbo.config.ConfigUtils;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.util.DatabaseCredentialCache;
import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.b1.sld.client.impl.HttpClientCustomBuilder;
import com.sap.sbo.od.sld.binding.CompanyDatabase;
import com.sap.sbo.schedulejob.service.TaskScheduler;
import com.sap.sbo.service.OperationStatus;
import com.sap.sbo.servicelayerclient.AsyncServiceLayerClient;
import com.sap.sbo.sldclient.model.CompanyInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.CloseableHttpClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.db.DbServer;
import stubs.servicelayer.ServiceLayerServer;
import stubs.sld.SldServer;

/** The alert service with its alert and scheduled-job workers against the database, SLD and Service Layer stand-ins. */
public class AlertManagerTest {

    /**
     * The machine configuration file that machine() writes and stopSld deletes.
     */
    private static final File MACHINE_CONF = new File(ConfigUtils.getb1localmachinePath());
    /**
     * Static because it is started once for the class, while db and sl are created again in setUp
     * for each test.
     */
    private static SldServer sld;
    private DbServer db;
    private ServiceLayerServer sl;

    @BeforeClass
    public static void startSld() throws Exception {
        sld = SldServer.start(0, null);
    }

    @AfterClass
    public static void stopSld() {
        sld.stop();
        // Deleting the file and clearing SLDInfo keeps this class's machine configuration from
        // reaching code that runs later in the same JVM.
        MACHINE_CONF.delete();
        DeploymentMode.INSTANCE.SLDInfo = null;
    }

    @Before
    public void setUp() throws Exception {
        db = DbServer.start();
        // The Service Layer server is given the database URL and credentials and the SLD's service
        // URL.
        sl = ServiceLayerServer.start(0, db.getUrl(), DbServer.USER, DbServer.PASSWORD, sld.getServiceUrl(), null);
        String server = "localhost:" + db.getPort();
        // db and sl are started again for each test, so SLD rows 1 of DatabaseInstances and
        // ServiceLayers are rewritten with their current addresses.
        sld.getStore().update("DatabaseInstances", 1, Collections.singletonMap("Name", server), true);
        sld.getStore().update("ServiceLayers", 1, Collections.singletonMap("Url", sl.getUrl()), true);
        // Company 1, SBODEMOUS, on the current database server is the only company the manager
        // sees unless a test changes these settings.
        DatabaseSettings dbs = new DatabaseSettings();
        dbs.setServerName(server);
        dbs.setDbType("HANADB");
        CompanyInfo ci = new CompanyInfo();
        ci.setId(1);
        ci.setDbName("SBODEMOUS");
        dbs.getCompanyDBs().add(ci);
        XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
        AlertSettings as = new AlertSettings();
        // The alert tests expect this user in the Login detail and as the user of the Service
        // Layer calls.
        as.setSboUser("manager");
        XmlConfigMgr.INSTANCE.setSettings(as, AlertSettings.class);
        // Clears cached database credentials so values from an earlier test do not carry over.
        DatabaseCredentialCache.ISNTANCE.clear();
        machine(true);
    }

    @After
    public void tearDown() throws Exception {
        AlertManager.getInstance().stop();
        sl.stop();
        db.stop();
    }

    /** The machine configuration: the SLD (on-premise with a service user, else hosted with the token) and a 1 s alert interval. */
    private static void machine(boolean onPremise) throws Exception {
        // SBONODENAME is read through reflection because it is not accessible from here. get(null)
        // works because the field is static, and its value names the node that holds
        // AlertInterval.
        Field node = AlertConfig.class.getDeclaredField("SBONODENAME");
        node.setAccessible(true);
        MACHINE_CONF.getParentFile().mkdirs();
        // With onPremise true the SLD node gets ServiceUser serviceuser and ServiceUserPassword
        // servicepass. With false, ServiceUser is left out and ServiceUserPassword holds the
        // token. In both cases AlertInterval is 1.
        Files.write(MACHINE_CONF.toPath(), ("<configuration><node name=\"SLD\"><leaf name=\"SLDAddress\"><value>http://127.0.0.1:"
            + sld.getPort() + "</value></leaf>" + (onPremise ? "<leaf name=\"ServiceUser\"><value>serviceuser</value></leaf>" : "")
            + "<leaf name=\"ServiceUserPassword\"><value>" + (onPremise ? "servicepass" : "sld-stand-in-token") + "</value></leaf></node>"
            + "<node name=\"" + node.get(null) + "\"><leaf name=\"AlertInterval\"><value>1</value></leaf></node></configuration>")
            .getBytes(StandardCharsets.UTF_8));
        // The parser must run after the file is written, and installing it in DeploymentMode is
        // what switches the manager between the two modes.
        B1LocalMachineParser parser = new B1LocalMachineParser();
        parser.doParse();
        DeploymentMode.INSTANCE.SLDInfo = parser;
    }

    private void sql(String... statements) throws Exception {
        // All statements run in order on one connection to SBODEMOUS.
        try (Connection c = db.connect("SBODEMOUS"); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    private String row(String sql) throws Exception {
        try (Connection c = db.connect("SBODEMOUS"); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Only the first row is read, as column 1 and column 2 joined by a space, e.g. "F Job
            // finished". The result is null when no row matches.
            return rs.next() ? rs.getString(1) + " " + rs.getString(2) : null;
        }
    }

    /** action:status of the calls from index from on, e.g. "Login:200". */
    private List<String> calls(int from) {
        List<String> list = new ArrayList<String>();
        // Passing the call count taken before an action as from leaves only the calls made after
        // it.
        List<ServiceLayerServer.Call> all = sl.getCalls();
        for (ServiceLayerServer.Call c : all.subList(from, all.size())) {
            list.add(c.action + ":" + c.status);
        }
        return list;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 600 times with 100 ms sleeps, about 60 s, then asserts once more so a
        // condition that never holds fails the test.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void alertWorkerLogsInRunsAlertsAgainAfter401AndStops() throws Exception {
        sql("UPDATE OBSJ SET \"Status\" = 'F'");
        // hosted: user and password
        machine(false);
        // Hosted mode: the first call must be a password Login with company and user, and the next
        // call runs as manager.
        assertTrue(AlertManager.getInstance().start().getSucceed());
        waitFor(() -> calls(0).contains("AlertService_RunAlert:204"));
        assertEquals("Login:200", calls(0).get(0));
        ServiceLayerServer.Call login = sl.getCalls().get(0);
        assertEquals("CompanyDB=SBODEMOUS UserName=manager", login.detail);
        assertEquals("manager", sl.getCalls().get(1).user);
        // The manager is stopped before machine(true) rewrites the configuration, so the next
        // start reads on-premise mode.
        AlertManager.getInstance().stop();

        // on-premise: SAML through the SLD's impersonation
        machine(true);
        // Calls before this index belong to the hosted run.
        int from = sl.getCalls().size();
        assertTrue(AlertManager.getInstance().start().getSucceed());
        waitFor(() -> calls(from).contains("AlertService_RunAlert:204"));
        // On-premise, the first call is ssob1s and no Login happens at all.
        assertEquals("ssob1s:200", calls(from).get(0));
        assertFalse(calls(from).contains("Login:200"));

        // After the sessions are dropped, the wait needs a RunAlert 401 followed later by a
        // RunAlert 204, showing the worker signed in again and carried on.
        sl.dropSessions();
        int dropped = sl.getCalls().size();
        waitFor(() -> calls(dropped).contains("AlertService_RunAlert:401")
            && calls(dropped).lastIndexOf("AlertService_RunAlert:204") > calls(dropped).indexOf("AlertService_RunAlert:401"));
        List<String> retry = calls(dropped);
        // The call right after the 401 is a new ssob1s sign-in.
        assertEquals("ssob1s:200", retry.get(retry.indexOf("AlertService_RunAlert:401") + 1));

        AlertManager.getInstance().stop();
        int stopped = sl.getCalls().size();
        // 2.5 s covers more than two 1 s alert intervals, so an unchanged call count shows the
        // stopped worker makes no more calls.
        Thread.sleep(2500);
        assertEquals(stopped, sl.getCalls().size());
    }

    @Test
    public void dueJobsRunBeginTasksInOrderAndEndInTheStatusTheServiceLayerGives() throws Exception {
        // job 2: its task runs as a user the company does not have; job 3: its task was tried three times
        sql("INSERT INTO OBSJ (\"ID\", \"Type\", \"Status\", \"RunAs\", \"NextDate\") VALUES (2, 'DataExport', 'S', 1, DATEADD(DAY, -1, CURRENT_DATE))",
            "INSERT INTO OBSJ (\"ID\", \"Type\", \"Status\", \"RunAs\", \"NextDate\") VALUES (3, 'DataExport', 'S', 1, DATEADD(DAY, -1, CURRENT_DATE))",
            "INSERT INTO BSJ1 (\"ID\", \"TaskID\", \"Type\", \"RunAs\", \"Status\") VALUES (2, 1, 'Query', 99, 'S')",
            "INSERT INTO BSJ1 (\"ID\", \"TaskID\", \"Type\", \"RunAs\", \"Status\", \"Retry\") VALUES (3, 1, 'Query', 1, 'S', 3)");
        assertTrue(AlertManager.getInstance().start().getSucceed());
        // BooleanSupplier cannot throw checked exceptions, so SQL errors are wrapped in
        // IllegalStateException. The wait ends when job 1 reaches F and jobs 2 and 3 reach E.
        waitFor(() -> {
            try {
                return row("SELECT \"Status\", \"Message\" FROM OBSJ WHERE \"ID\" = 1").startsWith("F")
                    && row("SELECT \"Status\", \"Message\" FROM OBSJ WHERE \"ID\" = 2").startsWith("E")
                    && row("SELECT \"Status\", \"Message\" FROM OBSJ WHERE \"ID\" = 3").startsWith("E");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("F Job finished", row("SELECT \"Status\", \"Message\" FROM OBSJ WHERE \"ID\" = 1"));
        assertEquals("E Job ended with errors", row("SELECT \"Status\", \"Message\" FROM OBSJ WHERE \"ID\" = 2"));
        // Job 1 has two tasks and both finish. Job 2's task fails on its unknown user and job 3's
        // task on its retry count of 3, so both jobs end with errors.
        assertEquals("F Task Query finished", row("SELECT \"Status\", \"Message\" FROM BSJ1 WHERE \"ID\" = 1 AND \"TaskID\" = 1"));
        assertEquals("F Task Export finished", row("SELECT \"Status\", \"Message\" FROM BSJ1 WHERE \"ID\" = 1 AND \"TaskID\" = 2"));
        assertEquals("E user not exist", row("SELECT \"Status\", \"Message\" FROM BSJ1 WHERE \"ID\" = 2"));
        assertEquals("E task exceed max retry", row("SELECT \"Status\", \"Message\" FROM BSJ1 WHERE \"ID\" = 3"));

        // Collects the calls of job 1 in order, with the detail cut to its Callback or TaskId part
        // and the trailing status. For example, a detail ending in "Callback=begin ... -> R"
        // becomes "Callback=begin -> R".
        List<String> job1 = new ArrayList<String>();
        for (ServiceLayerServer.Call c : sl.getCalls()) {
            if (c.detail.startsWith("JobId=1 ")) {
                job1.add(c.user + " " + c.detail.replaceAll(".*(Callback=\\w+|TaskId=\\d).*(-> \\w)$", "$1 $2"));
            }
        }
        // Job 1 begins, runs task 1 as manager and task 2 as sales01, then ends, each as a
        // separate Service Layer call.
        assertEquals("[manager Callback=begin -> R, manager TaskId=1 -> F, sales01 TaskId=2 -> F, manager Callback=end -> F]", job1.toString());
        // The key is the company id as text, and the status must list the executors used for both
        // users.
        String status = AlertManager.getInstance().getJobWorkerStatus("1");
        assertTrue(status, status.contains("Executor: 0(manager)") && status.contains("(sales01)"));
    }

    @Test
    public void runningJobIsNotEndedWhenItsTasksCannotBeRead() throws Exception {
        // All jobs are set to R and BSJ1 is renamed so reading tasks fails. pickTasks must then
        // return no tasks rather than ending the running job.
        sql("UPDATE OBSJ SET \"Status\" = 'R'", "ALTER TABLE BSJ1 RENAME TO BSJ1_GONE");
        try (TaskScheduler scheduler = new TaskScheduler("SBODEMOUS")) {
            assertEquals(Collections.emptyList(), scheduler.pickTasks(scheduler.getCurrentTime()));
        }
    }

    /**
     * Both kinds of synchronous login run three times on one HttpClient, so each login must leave
     * the client usable for the next. The timeout ends the test if a call waits forever.
     */
    @Test(timeout = 60000)
    public void syncLogInsGiveTheirConnectionsBack() throws Exception {
        AsyncServiceLayerClient client = new AsyncServiceLayerClient(null, sl.getUrl());
        try (CloseableHttpClient http = HttpClientCustomBuilder.initHttpClient(true)) {
            for (int i = 0; i < 3; i++) {
                assertTrue(client.loginSync(http, "SBODEMOUS", "manager", "SSOmgr-pass", 0));
                assertTrue(client.loginSAMLSync(http, "localhost:" + db.getPort(), "SBODEMOUS", "manager", 0));
            }
        }
    }

    @Test
    public void companiesAddedAndRemovedStartAndStopTheirWorkers() throws Exception {
        // The company list of the settings held by XmlConfigMgr is emptied before start, so no
        // company has a job worker and the status for "1" is empty.
        DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
        dbs.getCompanyDBs().clear();
        assertTrue(AlertManager.getInstance().start().getSucceed());
        assertEquals("", AlertManager.getInstance().getJobWorkerStatus("1"));

        CompanyDatabase cd = new CompanyDatabase();
        cd.setId(1);
        cd.setName("SBODEMOUS");
        // Adding company 1 from an SLD CompanyDatabase must start both workers: alerts are run and
        // a job worker status appears.
        AlertManager.getInstance().companyAdded(cd);
        waitFor(() -> calls(0).contains("AlertService_RunAlert:204"));
        assertTrue(AlertManager.getInstance().getJobWorkerStatus("1").startsWith("Task mapping"));

        // Removal drops the job worker status at once.
        AlertManager.getInstance().companyRemoved(1);
        assertEquals("", AlertManager.getInstance().getJobWorkerStatus("1"));
        // The first 1 s wait lets any run already in progress finish before counting. The next 2.5
        // s must then add no RunAlert calls.
        Thread.sleep(1000);
        int alerts = Collections.frequency(calls(0), "AlertService_RunAlert:204");
        Thread.sleep(2500);
        assertEquals(alerts, Collections.frequency(calls(0), "AlertService_RunAlert:204"));
    }

    @Test
    public void startWithoutDatabaseServerFails() {
        // An empty DatabaseSettings has no server name, so start fails with this message and the
        // manager is not left running.
        XmlConfigMgr.INSTANCE.setSettings(new DatabaseSettings(), DatabaseSettings.class);
        OperationStatus status = AlertManager.getInstance().start();
        assertFalse(status.getSucceed());
        assertEquals("Database Server is not configured", status.getMessage());
        assertFalse(AlertManager.getInstance().isRunning());
    }
}
