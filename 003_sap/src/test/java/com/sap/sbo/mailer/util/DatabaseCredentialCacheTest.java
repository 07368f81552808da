/*
 * Checks that DatabaseCredentialCache fetches a database server's user and password from the SLD
 * and keeps them. setUp starts an SLD server on a free port, writes a machine configuration naming
 * it with a service user, parses that into DeploymentMode.INSTANCE.SLDInfo and empties the cache;
 * the test reads the credentials, stops the SLD and reads them again.
 */
package com.sap.sbo.mailer.util;

import static org.junit.Assert.assertEquals;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.sld.SldServer;

public class DatabaseCredentialCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SldServer sld;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through getPort for the
        // configuration.
        sld = SldServer.start(0, null);
        File conf = tmp.newFile("b1-local-machine.xml");
        Files.write(conf.toPath(), ("<configuration><node name=\"SLD\"><leaf name=\"SLDAddress\"><value>http://127.0.0.1:" + sld.getPort()
            + "</value></leaf><leaf name=\"ServiceUser\"><value>serviceuser</value></leaf><leaf name=\"ServiceUserPassword\"><value>"
            + "servicepass</value></leaf></node></configuration>").getBytes("UTF-8"));
        B1LocalMachineParser parser = new B1LocalMachineParser();
        parser.setConfigFile(conf.getPath());
        parser.doParse();
        DeploymentMode.INSTANCE.SLDInfo = parser;
        // The cache is a process-wide singleton, so it is emptied before and after each test.
        DatabaseCredentialCache.ISNTANCE.clear();
    }

    @After
    public void tearDown() {
        sld.stop();
        DatabaseCredentialCache.ISNTANCE.clear();
    }

    /** The settings name the server only; its credentials come from the SLD and stay in the cache. */
    @Test
    public void credentialsComeFromTheSld() {
        DatabaseSettings dbs = new DatabaseSettings();
        dbs.setDbType("HANADB");
        dbs.setServerName("localhost:30015");
        ServerInfo si = DatabaseCredentialCache.ISNTANCE.get(dbs);
        assertEquals("SYSTEM", si.getUserName());
        assertEquals("manager", si.getPassword());

        // Once the SLD is stopped, the second get can only succeed from the entry the first get
        // cached.
        sld.stop();
        assertEquals("manager", DatabaseCredentialCache.ISNTANCE.get(dbs).getPassword());
    }
}
