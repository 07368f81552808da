/*
 * Runs SldClientOD against a local SldServer stub in hosted mode. connect writes a small
 * configuration file, parses it into the deployment mode and hands that to the enum singleton. The
 * test reads the shared folder while the stub answers. It then points the client at port 1 and
 * checks the fallbacks: -1 for the registration and null for a tenant that was never cached.
 */
package com.sap.sbo.od.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;
import com.sap.sbo.mailer.util.DeploymentMode;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.sld.SldServer;

public class SldClientODTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SldServer sld;

    @Before
    public void setUp() throws Exception {
        sld = SldServer.start(0, null);
        connect(sld.getPort());
    }

    @After
    public void tearDown() {
        sld.stop();
    }

    /** Hosted mode: no service user, the service token as its password. */
    private void connect(int port) throws Exception {
        // TemporaryFolder removes the file after the test, and each connect call writes a new one.
        File conf = tmp.newFile();
        Files.write(conf.toPath(), ("<configuration><node name=\"SLD\"><leaf name=\"SLDAddress\"><value>http://127.0.0.1:" + port
            + "</value></leaf><leaf name=\"ServiceUserPassword\"><value>sld-stand-in-token</value></leaf></node></configuration>")
            .getBytes("UTF-8"));
        B1LocalMachineParser parser = new B1LocalMachineParser();
        parser.setConfigFile(conf.getPath());
        parser.doParse();
        // This is set before setSLDInfo, which builds the client from the deployment mode's SLD
        // address and service pass.
        DeploymentMode.INSTANCE.SLDInfo = parser;
        SldClientOD.INSTANCE.setSLDInfo(DeploymentMode.INSTANCE);
        // registration() looks up the JobServices entry whose Address equals this value.
        SldClientOD.INSTANCE.setMailerAddress("127.0.0.1");
    }

    @Test
    public void readsTheSharedFolderAndAnUnreachableSldGivesNoRegistration() throws Exception {
        assertEquals("\\\\127.0.0.1\\b1share", SldClientOD.INSTANCE.getSharedFolder());
        connect(1);
        // registration() throws once nothing answers, and getMailerId turns that into -1.
        assertEquals("unreachable", -1, SldClientOD.INSTANCE.getMailerId());
        // No call in this test read the bound service unit, so there is no cached company database
        // to fall back on.
        assertNull(SldClientOD.INSTANCE.getCompanyDB(1));
    }
}
