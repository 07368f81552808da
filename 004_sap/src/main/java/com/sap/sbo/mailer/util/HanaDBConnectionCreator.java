package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaDBConnectionCreator implements DBConnectionCreator {
	private final Logger logger = LoggerFactory
			.getLogger(HanaDBConnectionCreator.class);
	
	@Override
	public Connection createConnection(DatabaseSettings dbserver, String dbname, int timeout) throws SQLException {
		
		try {
			// Returns null rather than throwing when the driver class is missing.
			Class.forName("com.sap.db.jdbc.Driver");
		} catch (Exception e) {
			logger.info(e.getMessage());
			
			return null;
		}
		Connection conn = null;
		// This sets the login timeout for all of DriverManager, not only this connection.
		DriverManager.setLoginTimeout(timeout);

		String uri = String.format("jdbc:sap://%s;", normalizeHostname(dbserver.getServerName()));

		conn = DriverManager.getConnection(uri, dbserver.getUserName(), dbserver.getPassword());
		Statement stmt = conn.createStatement();
		// quoted identifier: embedded double quotes are doubled
		stmt.execute("SET SCHEMA \"" + String.valueOf(dbname).replace("\"", "\"\"") + "\"");
		logger.info("Connect to DB Successfully!");

		return conn;
	}
	
	public static  String normalizeHostname(String name)
	{
	    String escape = name;
	    // "." and "(local)" map to localhost, and a comma becomes the port separator.
	    if(name.equals("."))
	        escape = "localhost";
	    escape = escape.replace(',', ':').replace("(local)", "localhost");
	    return escape;
	}
	
	@Override
	public boolean testConnection(DatabaseSettings dbserver, int timeout) {
		// This always reports failure for HANA.
		return false;
	}

}
