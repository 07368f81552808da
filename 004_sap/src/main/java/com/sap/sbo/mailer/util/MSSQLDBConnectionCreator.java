package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSQLDBConnectionCreator implements DBConnectionCreator {
	private final Logger logger = LoggerFactory
			.getLogger(MSSQLDBConnectionCreator.class);
	
	@Override
	public Connection createConnection(DatabaseSettings dbserver, String dbname, int timeout) throws SQLException {
		
		try {
			// Returns null when the driver class is missing.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		} catch (Exception e) {
			logger.info(e.getMessage());
			
			return null;
		}
		Connection conn = null;
		DriverManager.setLoginTimeout(timeout);

		String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s;", normalizeHostname(dbserver.getServerName()), dbname);

		conn = DriverManager.getConnection(uri, dbserver.getUserName(), dbserver.getPassword());
		logger.info("Connect to DB Successfully!");

		return conn;
	}
	
	public static  String normalizeHostname(String name)
	{
	    String escape = name;
	    if(name.equals("."))
	        escape = "localhost";
	    escape = escape.replace(',', ':').replace("(local)", "localhost");
	    return escape;
	}
	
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
