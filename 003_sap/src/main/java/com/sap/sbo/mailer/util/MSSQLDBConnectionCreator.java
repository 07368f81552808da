/*
 * Opens a JDBC connection to a named SQL Server database using credentials resolved through
 * DatabaseCredentialCache. When both the cached user name and password are empty, it requests
 * integrated security and sends no credentials; otherwise it passes them to DriverManager.
 * testConnection reuses createConnection against the master database.
 */
package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSQLDBConnectionCreator implements DBConnectionCreator {

    private final Logger logger = LoggerFactory.getLogger(MSSQLDBConnectionCreator.class);


    @Override
    public Connection createConnection(DatabaseSettings dbserver, String dbname, int timeout) throws SQLException {
        try {
            // If the SQL Server driver class cannot be loaded, the error is logged and null is
            // returned instead of an exception.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }

        DriverManager.setLoginTimeout(timeout);

        Connection conn = null;
        ServerInfo si = DatabaseCredentialCache.ISNTANCE.get(dbserver);
        // Both values must be empty here; a user name with an empty password still takes the
        // credentials branch.
        if (si.getUserName().isEmpty() && si.getPassword().isEmpty()) {
            String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s; integratedSecurity=true;", normalizeHostname(si.getServerName()), dbname);
            conn = DriverManager.getConnection(uri);
        } else {
            String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s;", normalizeHostname(si.getServerName()), dbname);
            conn = DriverManager.getConnection(uri, si.getUserName(), si.getPassword());
        }

        logger.info("Connect to DB Successfully!");

        return conn;
    }

    /**
     * A comma before the port becomes a colon, so "dbhost,1433" becomes "dbhost:1433". A bare "."
     * and any "(local)" both become "localhost".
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
     * Returns true only if a connection to master opens and then closes. Any exception gives
     * false, including the NullPointerException thrown when createConnection returns null.
     */
    @Override
    public boolean testConnection(DatabaseSettings dbserver, int timeout) {

        Connection conn = null;
        try {
            conn = createConnection(dbserver, "master", timeout);
            conn.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
