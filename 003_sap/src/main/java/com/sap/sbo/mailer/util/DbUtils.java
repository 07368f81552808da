package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUtils {

    private static final Logger logger = LoggerFactory.getLogger(DbUtils.class);

    /**
     * True when the configured database server is HANA.
     */
    public static boolean isHanaDb() {
        return DBMServerType.get(XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class).getDbType()) == DBMServerType.HANA;
    }

    /**
     * The common database is the SBOCOMMON schema on HANA and the SBO-COMMON database elsewhere.
     */
    public static String getCommonDbName() {
        return isHanaDb() ? "SBOCOMMON" : "SBO-COMMON";
    }

    // Accepts null and only logs a failure: connections, statements and result sets.
    public static void close(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                logger.debug("close failed", e);
            }
        }
    }
}
