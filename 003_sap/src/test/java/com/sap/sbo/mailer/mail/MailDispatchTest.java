/*
 * Runs the mailer through the MessageMgr singleton against a database server, a GreenMail SMTP
 * server on a free port and an SLD server. Each test changes rows or settings and calls refresh,
 * then checks the status columns of ALR1, AOB1 and OAOB and the mails GreenMail received. The
 * assertions right after refresh show the sending is done when it returns. The SLD server and the
 * machine configuration are set up once for the class. The database, SMTP server and settings are
 * created fresh in setUp, and tearDown clears MessageMgr before stopping the servers it used.
 */
package com.sap.sbo.mailer.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.FaxSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.CipherUtils;
import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.od.sld.binding.CompanyDatabase;
import com.sap.sbo.sldclient.model.CompanyInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.StringJoiner;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.db.DbServer;
import stubs.sld.SldServer;

/** The mailer's jobs through MessageMgr against the database stand-in, GreenMail and the SLD stand-in. */
public class MailDispatchTest {

    /**
     * Shared by all tests and started once; db and smtp are replaced in setUp for each test.
     */
    private static SldServer sld;
    private DbServer db;
    private GreenMail smtp;

    @BeforeClass
    public static void startSld() throws Exception {
        sld = SldServer.start(0, null);
        // the machine configuration the web app reads at start: ${catalina.home}/../Conf/b1-local-machine.xml
        File conf = new File(System.getProperty("catalina.home"), "../Conf/b1-local-machine.xml");
        // doInit must run after the file is written. DeploymentMode takes the parser it produced,
        // so the mailer sees the on-premise service user.
        conf.getParentFile().mkdirs();
        Files.write(conf.toPath(), ("<configuration><node name=\"SLD\"><leaf name=\"SLDAddress\"><value>http://127.0.0.1:" + sld.getPort()
            + "</value></leaf><leaf name=\"ServiceUser\"><value>serviceuser</value></leaf><leaf name=\"ServiceUserPassword\">"
            + "<value>servicepass</value></leaf></node></configuration>").getBytes(StandardCharsets.UTF_8));
        B1LocalMachineConfig.doInit(null);
        DeploymentMode.INSTANCE.SLDInfo = B1LocalMachineConfig.getB1LocalMachineParser();
    }

    @AfterClass
    public static void stopSld() {
        sld.stop();
    }

    @Before
    public void setUp() throws Exception {
        db = DbServer.start();
        // dynamicPort lets GreenMail take a free port; the mailer settings read it back through
        // smtp.getSmtp().getPort().
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        databaseSettings(db.getPort());
        XmlConfigMgr.INSTANCE.setSettings(mailerSettings(smtp.getSmtp().getPort()), MailerSettings.class);
    }

    /**
     * Takes the port as a parameter so a test can point the mailer at a closed port and later back
     * at the real server.
     */
    private static void databaseSettings(int port) {
        DatabaseSettings dbs = new DatabaseSettings();
        dbs.setDbType("HANADB");
        dbs.setServerName("localhost:" + port);
        dbs.setUserName("SYSTEM");
        dbs.setPassword("manager");
        CompanyInfo company = new CompanyInfo();
        company.setId(1);
        company.setDbName("SBODEMOUS");
        dbs.getCompanyDBs().add(company);
        XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing MessageMgr first stops its schedule before the servers it talks to go away.
        MessageMgr.INSTANCE.clear();
        smtp.stop();
        db.stop();
    }

    private static MailerSettings mailerSettings(int port) {
        MailerSettings ms = new MailerSettings();
        ms.setSmtpHost("127.0.0.1");
        ms.setSmtpPort(port);
        ms.setAnonymous(true);
        return ms;
    }

    @Test
    public void pendingLinesGoOutAsOneHtmlMailPerAlert() throws Exception {
        MessageMgr.INSTANCE.refresh();
        assertEquals("running", MessageMgr.INSTANCE.getMailerStatus().getStatus());
        // ALR1 holds three lines, two for alert 1 and one for alert 2, ordered by Code and LineId.
        assertEquals("S,S,S", rows("select \"Status\" from ALR1 order by \"Code\", \"LineId\""));
        // Each AOB1 row gives two values, the confirmation flag and whether ConfDate2 is set, so
        // three rows read "Y,TRUE,Y,TRUE,Y,TRUE".
        assertEquals("Y,TRUE,Y,TRUE,Y,TRUE", rows("select \"Confirmed2\", \"ConfDate2\" is not null from AOB1 order by 1"));
        assertEquals("S,S", rows("select \"Status\" from OAOB order by \"AlertCode\""));

        // Alert 1's mail has two recipients and the report has one, so 2 + 1 = 3 copies. mails[0]
        // is the orders mail and mails[2] is the report.
        MimeMessage[] mails = smtp.getReceivedMessages(); // one copy per recipient
        assertEquals(3, mails.length);
        MimeMessage orders = mails[0];
        assertEquals("Open sales orders", orders.getSubject());
        assertEquals(2, orders.getAllRecipients().length);
        assertEquals("1", orders.getHeader("X-Priority")[0]);
        assertEquals("Manager <manager@example.com>", orders.getFrom()[0].toString());
        // Body part 0 is the HTML text and part 1 is the attachment.
        BodyPart html = ((MimeMultipart) orders.getContent()).getBodyPart(0);
        assertTrue(html.getContentType(), html.isMimeType("text/html"));
        String text = (String) html.getContent();
        for (String part : Arrays.asList("These sales orders are still open.", "<b>Customer", ">Northwind Ltd</FONT></TD>",
                "Sent by the mail service of the demo landscape.")) {
            assertTrue(part, text.contains(part));
        }

        MimeMessage report = mails[2];
        assertEquals("Monthly report", report.getSubject());
        assertEquals("3", report.getHeader("X-Priority")[0]);
        BodyPart attachment = ((MimeMultipart) report.getContent()).getBodyPart(1);
        assertEquals("alert-report.txt", attachment.getFileName());
        assertTrue(String.valueOf(attachment.getContent()).contains("Open sales orders: 2"));
    }

    @Test
    public void failedSendMarksItsLinesAndTheNextStillGo() throws Exception {
        update("update ALR1 set \"ToAddr\" = 'no address' where \"Code\" = 1 and \"LineId\" = 2");
        MessageMgr.INSTANCE.refresh();
        assertEquals("E,E,S", rows("select \"Status\" from ALR1 order by \"Code\", \"LineId\""));
        assertEquals("E,E,Y", rows("select \"Confirmed2\" from AOB1 order by \"AlertCode\", \"ObjCode\""));
        assertEquals("E,S", rows("select \"Status\" from OAOB order by \"AlertCode\""));
        assertEquals("Monthly report", smtp.getReceivedMessages()[0].getSubject());
    }

    @Test
    public void companySmtpSettingsWithThePasswordOfTheSldKey() throws Exception {
        // The SMTP server now needs a login, and the global settings point at a port freed when
        // the socket closes. Only the company settings in OADM, with TenLevel Y and the real port,
        // can deliver all three mails.
        smtp.setUser("mailer", "company-pass");
        try (ServerSocket closed = new ServerSocket(0)) {
            // the global settings name a port where no one listens
            XmlConfigMgr.INSTANCE.setSettings(mailerSettings(closed.getLocalPort()), MailerSettings.class);
        }
        update("update OADM set \"TenLevel\" = 'Y', \"SmtpPort\" = ?", String.valueOf(smtp.getSmtp().getPort()));
        MessageMgr.INSTANCE.refresh();
        assertEquals("S,S,S", rows("select \"Status\" from ALR1 order by \"Code\", \"LineId\""));
        assertEquals(3, smtp.getReceivedMessages().length);
    }

    @Test(timeout = 60000)
    public void unreadableCompanySettingsFailEveryLineOfTheAlert() throws Exception {
        // A port that is not a number makes the company settings unreadable, and every line of
        // every alert must end as E.
        update("update OADM set \"TenLevel\" = 'Y', \"SmtpPort\" = 'none'");
        MessageMgr.INSTANCE.refresh();
        assertEquals("E,E,E", rows("select \"Status\" from ALR1 order by \"Code\", \"LineId\""));
    }

    @Test
    public void singleColumnDataKeepsEveryRow() throws Exception {
        // One data column named Customer, padded to 30 characters, with two values split by CR LF.
        // Both values must come out as separate table rows.
        update("update OALR set \"DataCols\" = 1, \"DataParams\" = RPAD('Customer', 30) || 'N', "
            + "\"MsgData\" = 'Northwind Ltd' || CHAR(13) || CHAR(10) || 'Contoso Inc' where \"Code\" = 1");
        MessageMgr.INSTANCE.refresh();
        String text = (String) ((MimeMultipart) smtp.getReceivedMessages()[0].getContent()).getBodyPart(0).getContent();
        assertTrue(text, text.contains(">Northwind Ltd</FONT></TD></TR><TR BGCOLOR=#EFEBDE>") && text.contains(">Contoso Inc</FONT></TD>"));
    }

    @Test
    public void messageEncodingSetsTheCharset() throws Exception {
        // "Cyrillic (Russian)" must become windows-1251 in the encoded Subject header, the HTML
        // part's content type and the HTML charset itself. getSubject must decode the text back.
        MailerSettings ms = mailerSettings(smtp.getSmtp().getPort());
        ms.setMessageEncoding("Cyrillic (Russian)");
        XmlConfigMgr.INSTANCE.setSettings(ms, MailerSettings.class);
        update("update OALR set \"Subject\" = 'Открытые заказы' where \"Code\" = 1");
        MessageMgr.INSTANCE.refresh();
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertTrue(mail.getHeader("Subject")[0].startsWith("=?windows-1251?"));
        assertEquals("Открытые заказы", mail.getSubject());
        BodyPart html = ((MimeMultipart) mail.getContent()).getBodyPart(0);
        assertTrue(html.getContentType(), html.getContentType().contains("windows-1251"));
        assertTrue(((String) html.getContent()).contains("charset=windows-1251"));

        // language code 25, Spanish: Western European
        ms.setMessageEncoding("25");
        XmlConfigMgr.INSTANCE.setSettings(ms, MailerSettings.class);
        update("update OALR set \"Subject\" = 'Pedidos de España' where \"Code\" = 1");
        // Setting every line back to U makes refresh send the alerts again, since U lines are what
        // gets picked up.
        update("update ALR1 set \"Status\" = 'U'");
        MessageMgr.INSTANCE.refresh();
        // GreenMail keeps the earlier mails, so the new one is found by its subject.
        for (MimeMessage m : smtp.getReceivedMessages()) {
            if ("Pedidos de España".equals(m.getSubject())) {
                mail = m;
            }
        }
        assertTrue(mail.getHeader("Subject")[0].startsWith("=?windows-1252?"));
        assertEquals("Pedidos de España", mail.getSubject());
    }

    @Test
    public void removedCompanyStopsAndAddedCompanyIsServed() throws Exception {
        // The socket is closed when the block ends, so the database settings name a port with no
        // listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            databaseSettings(closed.getLocalPort());
        }
        MessageMgr.INSTANCE.refresh();
        // Not reaching the server leaves the mailer in status error with this description.
        assertEquals("error", MessageMgr.INSTANCE.getMailerStatus().getStatus());
        assertEquals("Cannot connect to SBO-COMMON", MessageMgr.INSTANCE.getMailerStatus().getDescription());
        // With the real port restored, refresh starts the mailer again and it sends the three
        // pending lines.
        databaseSettings(db.getPort());
        update("update SBOCOMMON.OBSS set \"Interval\" = 3");
        MessageMgr.INSTANCE.refresh(); // an error counts as stopped: it starts again
        assertEquals("running", MessageMgr.INSTANCE.getMailerStatus().getStatus());
        assertEquals(3, smtp.getReceivedMessages().length);
        // A new U line for alert 2 must be sent by the schedule alone; await allows up to 10 s.
        update("insert into ALR1 values (2, 2, 'Manager', 'manager@example.com', 'Manager', 'N', 'manager@example.com', 'U', '12', '1')");
        await("select \"Status\" from ALR1 where \"Code\" = 2 and \"LineId\" = 2", "S"); // the schedule sends new lines

        // After removal, the line put back to U must still be U after 7 s, so nothing serves
        // company 1 any more.
        MessageMgr.INSTANCE.companyRemoved(1);
        update("update ALR1 set \"Status\" = 'U' where \"Code\" = 2 and \"LineId\" = 2");
        Thread.sleep(7000);
        assertEquals("U", rows("select \"Status\" from ALR1 where \"Code\" = 2 and \"LineId\" = 2"));

        CompanyDatabase company = new CompanyDatabase();
        company.setId(1);
        company.setName("SBODEMOUS");
        // companyAdded serves the company at once: the line is S right after the call, with no
        // waiting.
        MessageMgr.INSTANCE.companyAdded(company);
        assertEquals("S", rows("select \"Status\" from ALR1 where \"Code\" = 2 and \"LineId\" = 2"));
        // clear leaves the mailer in status stopped, not error.
        MessageMgr.INSTANCE.clear();
        assertEquals("stopped", MessageMgr.INSTANCE.getMailerStatus().getStatus());
    }

    @Test
    public void faxAndSmsLinesFailOffWindows() throws Exception {
        update("update ALR1 set \"MsgType\" = 'F' where \"Code\" = 1 and \"LineId\" = 2");
        update("update ALR1 set \"MsgType\" = 'Y' where \"Code\" = 2");
        MessageMgr.INSTANCE.refresh();
        assertEquals("S,E,E", rows("select \"Status\" from ALR1 order by \"Code\", \"LineId\""));
        assertEquals(1, smtp.getReceivedMessages().length);

        // the fax validator's notification to the sender's alert inbox
        FaxSettings fs = new FaxSettings();
        fs.setSendNotificationByInternalMail(true);
        XmlConfigMgr.INSTANCE.setSettings(fs, FaxSettings.class);
        MSFaxValidator validator = new MSFaxValidator();
        validator.setSrcDbName("SBODEMOUS");
        validator.setSendSig(1);
        assertEquals(0, validator.sendNotificationMsg("Fax status", "sent"));
        assertEquals("3", rows("select \"AutoKey\" from ONNM"));
        assertEquals("Fax status,1", rows("select \"Subject\", OAIB.\"UserSign\" from OALR join OAIB on \"Code\" = \"AlertCode\""));
    }

    @Test
    public void cipherUtilsMainPrintsAPasswordTheSettingsAccept() throws Exception {
        // The SMTP server requires jobservice with smtp-secret.
        smtp.setUser("jobservice", "smtp-secret");
        // System.out is swapped to capture what CipherUtils.main prints and is restored in
        // finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            CipherUtils.main(new String[] { "smtp-secret" });
        } finally {
            System.setOut(out);
        }
        MailerSettings ms = mailerSettings(smtp.getSmtp().getPort());
        ms.setAnonymous(false);
        ms.setUsername("jobservice");
        // The printed text, trimmed, is stored as the password. After clearCache the settings are
        // read back from the file, so all three lines reaching S shows the mailer accepts that
        // form.
        ms.setPassword(printed.toString("UTF-8").trim());
        XmlConfigMgr.INSTANCE.setSettings(ms, MailerSettings.class);
        XmlConfigMgr.INSTANCE.clearCache(); // read back from mailersettings.xml
        MessageMgr.INSTANCE.refresh();
        assertEquals("S,S,S", rows("select \"Status\" from ALR1 order by \"Code\", \"LineId\""));
    }

    /**
     * Parameters are bound in order from index 1 with setObject.
     */
    private void update(String sql, Object... params) throws Exception {
        try (Connection c = db.connect("SBODEMOUS"); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            st.executeUpdate();
        }
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 s, then asserts so a timeout reports the
     * last value read.
     */
    private void await(String sql, String expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(rows(sql)); i++) {
            Thread.sleep(100);
        }
        assertEquals(expected, rows(sql));
    }

    /**
     * Joins every column of every row, row by row, with commas. For example, two rows of two
     * columns give "Y,TRUE,Y,TRUE", and no rows give "".
     */
    private String rows(String sql) throws Exception {
        StringJoiner all = new StringJoiner(",");
        try (Connection c = db.connect("SBODEMOUS"); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    all.add(rs.getString(i));
                }
            }
        }
        return all.toString();
    }
}
