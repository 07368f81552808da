package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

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

    // The close methods accept null and only log a failure.
    public static void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                logger.debug("close connection failed", e);
            }
        }
    }

    public static void close(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                logger.debug("close statement failed", e);
            }
        }
    }

    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                logger.debug("close result set failed", e);
            }
        }
    }
}
