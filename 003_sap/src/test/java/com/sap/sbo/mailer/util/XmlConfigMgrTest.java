package com.sap.sbo.mailer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sbo.alert.service.AlertSettings;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.sldclient.model.CompanyInfo;

import java.io.File;

import org.junit.Test;

public class XmlConfigMgrTest {

    @Test
    public void settingsAreKeptInFilesAndReadBack() {
        DatabaseSettings dbs = new DatabaseSettings();
        dbs.setId(1);
        dbs.setDbType("HANADB");
        dbs.setServerName("localhost:30015");
        dbs.setStatus("Running");
        CompanyInfo ci = new CompanyInfo();
        ci.setId(7);
        ci.setDbName("SBODEMOUS");
        dbs.getCompanyDBs().add(ci);
        XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);

        MailerSettings ms = new MailerSettings();
        ms.setSmtpHost("smtp.example.com");
        ms.setSmtpPort(587);
        ms.setUseTLS(true);
        ms.setDisableSTARTTLS(Boolean.FALSE);
        ms.setPassword(CipherUtils.encrypt("secret"));
        XmlConfigMgr.INSTANCE.setSettings(ms, MailerSettings.class);

        assertTrue(new File(XmlConfigMgr.CONFIG_PATH, DatabaseSettings.class.getName().toLowerCase() + ".xml").isFile());
        XmlConfigMgr.INSTANCE.clearCache();

        DatabaseSettings readDbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
        assertNotSame(dbs, readDbs);
        assertEquals(dbs, readDbs);
        assertEquals("SBODEMOUS", readDbs.getCompanyDBs().get(0).getDbName());
        readDbs.getCompanyDBs().get(0).setId(8);
        assertTrue("a changed company makes the settings differ", !dbs.equals(readDbs));

        MailerSettings readMs = XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class);
        assertEquals("smtp.example.com", readMs.getSmtpHost());
        assertEquals(587, readMs.getSmtpPort());
        assertTrue(readMs.isUseTLS());
        assertEquals(Boolean.FALSE, readMs.getDisableSTARTTLS());
        assertEquals("secret", CipherUtils.decrypt(readMs.getPassword()));
    }

    @Test
    public void missingSettingsFileGivesDefaults() {
        new File(XmlConfigMgr.CONFIG_PATH, AlertSettings.class.getName().toLowerCase() + ".xml").delete();
        XmlConfigMgr.INSTANCE.clearCache(AlertSettings.class);
        assertEquals("AlertSvc", XmlConfigMgr.INSTANCE.getSettings(AlertSettings.class).getSboUser());

        new File(XmlConfigMgr.CONFIG_PATH, DatabaseSettings.class.getName().toLowerCase() + ".xml").delete();
        XmlConfigMgr.INSTANCE.clearCache(DatabaseSettings.class);
        DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
        assertNull(dbs.getServerName());
        assertTrue(dbs.getCompanyDBs().isEmpty());
    }
}
