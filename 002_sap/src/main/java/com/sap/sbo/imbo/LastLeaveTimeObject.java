/*
 * Keeps one stored time per user and peer, or per user and group, in table IMLTM. Each overload
 * deletes the existing row for its key and inserts a new one within one transaction, so a failure
 * rolls back to the old row. The insert fills the key column it does not use with a fixed value:
 * -1 as the group id for peers, and an empty string as the peer for groups.
 */
package com.sap.sbo.imbo;

import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LastLeaveTimeObject extends BaseObject {
    public LastLeaveTimeObject(ServerInfo serInfo, String dbName, DBType dbType) {
        super(serInfo, dbName, dbType);
    }

    /**
     * On HANA the row id comes from sequence IMLTM_S; for any other type the database assigns it.
     */
    public boolean setLastLeaveTime(String userCode, String peer, Date time) {
        boolean ret = true;
        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;

        try {
            conn = getDBConn().getConnection();
            conn.setAutoCommit(false);
            DBType dbType = getDBConn().getDbType();

            String sql1 = "delete from \"IMLTM\" where \"UsrCode\" = ? and \"Peer\" = ?";
            stmt = conn.prepareStatement(sql1);
            stmt.setString(1, userCode);
            stmt.setString(2, peer);
            stmt.executeUpdate();

            // The time is sent as text in this pattern, in the JVM's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sql2 = "";
            if (dbType == DBType.Hana)
                sql2 = "insert into \"IMLTM\" values(\"IMLTM_S\".NEXTVAL,?,?,-1,?)";
            else
                sql2 = "insert into \"IMLTM\" values(?,?,-1,?)";
            stmt2 = conn.prepareStatement(sql2);
            stmt2.setString(1, userCode);
            stmt2.setString(2, peer);
            stmt2.setString(3, df.format(time));
            stmt2.executeUpdate();

            conn.commit();
            conn.setAutoCommit(true);
        } catch (Exception e) {
            rollback(conn);
            Logger.getLogger(LastLeaveTimeObject.this.getClass().getName()).log(Level.SEVERE, null, e);
            ret = false;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmt2);
        }

        return ret;
    }

    /**
     * Keyed by user code and group id; the delete is built from the column name constants, which
     * match the literal names used in the peer overload.
     */
    public boolean setLastLeaveTime(String userCode, int grpId, Date time) {
        boolean ret = true;
        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;

        try {
            conn = getDBConn().getConnection();
            conn.setAutoCommit(false);

            String sql1 = "delete from " + "\"" + LastLeaveTimeTableField.lastLeaveTimeTable + "\" where " + "\""
                    + LastLeaveTimeTableField.lastLeaveTimeUserCode + "\"" + " = ? and " + "\""
                    + LastLeaveTimeTableField.lastLeaveTimeGroupId + "\"" + " = ?";
            stmt = conn.prepareStatement(sql1);
            stmt.setString(1, userCode);
            stmt.setInt(2, grpId);
            stmt.executeUpdate();

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String sql2 = null;
            DBType dbType = getDBConn().getDbType();
            // Here the non-HANA statement is chosen by an explicit SqlServer check, not as the
            // fallback.
            if (dbType == DBType.SqlServer)
                sql2 = "insert into \"IMLTM\" values(?,'',?,?)";
            else if (dbType == DBType.Hana)
                sql2 = "insert into \"IMLTM\" values(\"IMLTM_S\".NEXTVAL,?,'',?,?)";
            stmt2 = conn.prepareStatement(sql2);
            stmt2.setString(1, userCode);
            stmt2.setInt(2, grpId);
            stmt2.setString(3, df.format(time));
            stmt2.executeUpdate();

            conn.commit();
            conn.setAutoCommit(true);
        } catch (Exception e) {
            rollback(conn);
            Logger.getLogger(LastLeaveTimeObject.this.getClass().getName()).log(Level.SEVERE, null, e);
            ret = false;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmt2);
        }

        return ret;
    }

}
