/*
 * Static helpers that query a company database for one user's stored token and language. Each call
 * opens a new connection from the saved DatabaseSettings and closes the result set, statement and
 * connection in finally. Query failures are logged and turn into the default result instead of an
 * exception.
 */
package com.sap.sbo.alert.service;

import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.util.DBConnectionFactory;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertUtils {

  private static Logger logger = LoggerFactory.getLogger(AlertUtils.class);

  /**
   * Returns "SSO" followed by the PASSWORD column of the matching OUSR row; with no row or an SQL
   * error the result is just "SSO".
   */
  public static String getLoginTokenForUser(String companyDB, String user) {
    DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);

    String ret = "";
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = DBConnectionFactory.createConnection(dbs, companyDB, 20);
      ps = conn.prepareStatement("select \"PASSWORD\" from OUSR where \"USER_CODE\" = ?");
      // setMaxRows(1) keeps only the first row even if several rows share the user code.
      ps.setMaxRows(1);
      ps.setString(1, user);

      rs = ps.executeQuery();
      if (rs.next()) {
        ret = rs.getString(1);
      }
    } catch (SQLException e) {
      logger.error("Get LoginToken failed.", e);
    } finally {
      DbUtils.close(rs);
      DbUtils.close(ps);
      DbUtils.close(conn);
    }

    return "SSO" + ret;

  }

  /**
   * Falls back to the company language in CINF when the user lookup gives 0, which covers a
   * missing row, a NULL column and a failed query. For example, user 0 and company 8 gives 8.
   */
  public static int getLanguageCode(String companyDB, String user) {
    int language = getLanguageCodeForUser(companyDB, user);
    if (language==0){
      language = getLanguageCodeForCompany(companyDB);
    }

    return language;
  }
  private static int getLanguageCodeForUser(String companyDB, String user) {
    DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
    int ret = 0;
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = DBConnectionFactory.createConnection(dbs, companyDB, 20);
      ps = conn.prepareStatement("select \"Language\" from OUSR where \"USER_CODE\" = ?");
      ps.setMaxRows(1);
      ps.setString(1, user);

      rs = ps.executeQuery();
      if (rs.next()) {
        ret = rs.getInt(1);
      }
    } catch (SQLException e) {
      logger.error("Get LoginToken failed.", e);
    } finally {
      DbUtils.close(rs);
      DbUtils.close(ps);
      DbUtils.close(conn);
    }
    return ret;
  }

  private static int getLanguageCodeForCompany(String companyDB) {
    DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
    int ret = 0;
    Connection conn = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      conn = DBConnectionFactory.createConnection(dbs, companyDB, 20);
      // CINF is read without a filter, and only the first row counts.
      ps = conn.prepareStatement("select \"Language\" from CINF");
      ps.setMaxRows(1);

      rs = ps.executeQuery();
      if (rs.next()) {
        ret = rs.getInt(1);
      }
    } catch (SQLException e) {
      logger.error("Get LoginToken failed.", e);
    } finally {
      DbUtils.close(rs);
      DbUtils.close(ps);
      DbUtils.close(conn);
    }
    return ret;
  }
}
