/*
 * Chooses a connection creator from the database type in the settings and keeps one creator per
 * type in a concurrent map for reuse. That creator then opens connections with a timeout or tests
 * reachability with a shorter one.
 */
package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBConnectionFactory {
	
	public static int DEFAULT_TIMEOUT = 15; // seconds
	public static int DEFAULT_TEST_TIMEOUT = 5; // seconds
	
	private static Map<DBMServerType, DBConnectionCreator> creators = new ConcurrentHashMap<DBMServerType, DBConnectionCreator>(); 

	public static Connection createConnection(DatabaseSettings dbserver, String dbname, int timeout) throws SQLException {
		// A zero or negative timeout falls back to the default; for example, createConnection(s,
		// db, 0) passes 15 seconds.
		if (timeout <= 0) {
			timeout = DEFAULT_TIMEOUT;
		}
		DBMServerType type = DBMServerType.get(dbserver.getDbType());
		DBConnectionCreator creator = getCreator(type);
		Connection conn = creator.createConnection(dbserver, dbname, timeout); 
		// Auto-commit is forced on, so each statement commits on its own unless the caller changes
		// this.
		conn.setAutoCommit(true);
		return conn;
	}
	
	public static boolean testConnection(DatabaseSettings dbserver) {
		DBMServerType type = DBMServerType.get(dbserver.getDbType());
		DBConnectionCreator creator = getCreator(type);
		return creator.testConnection(dbserver, DEFAULT_TEST_TIMEOUT);
	}
	
	private static DBConnectionCreator getCreator(DBMServerType type) {
		DBConnectionCreator creator = creators.get(type);
		if (creator == null) {
			switch (type) {
			case HANA:
				creator = new HanaDBConnectionCreator();
				break;
			// Any type other than HANA gets the MSSQL creator.
			default:
				creator = new MSSQLDBConnectionCreator();
			}
			creators.put(type, creator);
		}
		return creator;
	}
	
	
	
}
