/*
 * Declares how a database-specific creator opens a connection to a named database and checks
 * reachability, each bounded by a timeout.
 */
package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;

import java.sql.Connection;
import java.sql.SQLException;

public interface DBConnectionCreator {

	Connection createConnection(DatabaseSettings dbSettings, String dbName, int timeout) throws SQLException ;
	boolean testConnection(DatabaseSettings dbSettings, int timeout); 
}
