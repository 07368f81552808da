/*
 * Opens a JDBC connection to a HANA server using credentials resolved through
 * DatabaseCredentialCache, then switches the session to the requested schema. The server name
 * passes through normalizeHostname before it goes into the URL. The encryption and
 * certificate-validation parameters, with the cached certificate path as trust store, are added
 * only when the cached entry has TLS enabled.
 */
package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaDBConnectionCreator implements DBConnectionCreator {

    private final Logger logger = LoggerFactory.getLogger(HanaDBConnectionCreator.class);


    @Override
    public Connection createConnection(DatabaseSettings dbserver, String dbname, int timeout) throws SQLException {
        try {
            // If the HANA driver class cannot be loaded, the error is logged and null is returned
            // instead of an exception.
            Class.forName("com.sap.db.jdbc.Driver");
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }

        // DriverManager's login timeout is static, so it also applies to connections that other
        // code opens later.
        DriverManager.setLoginTimeout(timeout);

        Connection conn = null;
        ServerInfo si = DatabaseCredentialCache.ISNTANCE.get(dbserver);
        String uri;
        if (si.isTLSEnabled()) {
            uri = String.format("jdbc:sap://%s?encrypt=true&validateCertificate=true&trustStore=%s", normalizeHostname(si.getServerName()), si.getCertPath());
        } else {
            uri = String.format("jdbc:sap://%s;", normalizeHostname(si.getServerName()));
        }
        conn = DriverManager.getConnection(uri, si.getUserName(), si.getPassword());
        Statement stmt = conn.createStatement();
        // double embedded quotes so the schema name stays a single quoted identifier
        stmt.execute("SET SCHEMA \"" + String.valueOf(dbname).replace("\"", "\"\"") + "\"");

        logger.info("Connect to DB Successfully!");

        return conn;
    }

    /**
     * A bare "." becomes "localhost", a comma becomes a colon, and "(local)" becomes "localhost".
     * For example, "(local),30015" becomes "localhost:30015".
     */
    public static String normalizeHostname(String name) {

        String escape = name;
        if (name.equals(".")) {
            escape = "localhost";
        }

        escape = escape.replace(',', ':').replace("(local)", "localhost");

        return escape;
    }


    /**
     * Always reports false without trying to connect.
     */
    @Override
    public boolean testConnection(DatabaseSettings dbserver, int timeout) {
        return false;
    }

}
