/*
 * Checks the defaults XmlConfigMgr gives when a settings file is absent. The file is the
 * lowercased full class name plus .xml under CONFIG_PATH.
 */
package com.sap.sbo.mailer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.sbo.alert.service.AlertSettings;
import com.sap.sbo.mailer.setting.DatabaseSettings;

import java.io.File;

import org.junit.Test;

public class XmlConfigMgrTest {

    @Test
    public void missingSettingsFileGivesDefaults() {
        new File(XmlConfigMgr.CONFIG_PATH, AlertSettings.class.getName().toLowerCase() + ".xml").delete();
        // Clearing the cached instance makes the next getSettings look at the now missing file
        // instead of returning a cached object.
        XmlConfigMgr.INSTANCE.clearCache(AlertSettings.class);
        assertEquals("AlertSvc", XmlConfigMgr.INSTANCE.getSettings(AlertSettings.class).getSboUser());

        new File(XmlConfigMgr.CONFIG_PATH, DatabaseSettings.class.getName().toLowerCase() + ".xml").delete();
        XmlConfigMgr.INSTANCE.clearCache(DatabaseSettings.class);
        DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
        assertNull(dbs.getServerName());
        assertTrue(dbs.getCompanyDBs().isEmpty());
    }
}
