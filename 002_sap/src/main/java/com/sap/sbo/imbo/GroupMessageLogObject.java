/*
 * Stores and reads group chat history in IMGLG, where the Nty column tells a message ('N') from a
 * notification ('Y'). The two save methods wrap a single insert in an explicit transaction. On
 * failure they pass the connection to BaseObject.rollback, which turns auto-commit back on for
 * later users of the shared connection. The read methods filter by per-user cut-off times kept in
 * other tables: IMLTM departure times for unread messages and groups, and the IMGDT time that
 * ConversationObject.deleteMessage writes, for paged history. Read errors are logged, and the
 * method returns whatever it had collected so far.
 */
package com.sap.sbo.imbo;

import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupMessageLogObject extends BaseObject {

    public GroupMessageLogObject(ServerInfo serInfo, String dbName, DBType dbType) { 
        super(serInfo, dbName, dbType);        
    }

    /**
     * Inserts a user's message with the current time, formatted to whole seconds, and Nty 'N'. On
     * Hana the id comes inline from IMGLG_S.NEXTVAL; otherwise the insert gives five values and no
     * id. The four parameters take the same positions in both.
     */
    public boolean saveMsgLog(String from, int grpId, String msg) {
        boolean ret = true;
        Connection con = null;
        PreparedStatement stmt1 = null;
        try {
            DBType dbType = getDBConn().getDbType();
            con = getDBConn().getConnection();
            String timerStr = getTimeString(new java.util.Date());
            // Auto-commit is off only between here and the commit; on failure, rollback in the
            // catch block restores it.
            con.setAutoCommit(false);
            String sql1 = ""; 
            if (dbType == DBType.Hana) {
                sql1 = "insert into \"IMGLG\" values(\"IMGLG_S\".NEXTVAL,?,?,?,?,'N')";
            } else {
                sql1 = "insert into \"IMGLG\" values(?,?,?,?,'N')";
            }
            
            stmt1 = con.prepareStatement(sql1);
            stmt1.setString(1, from);
            stmt1.setInt(2, grpId);
            stmt1.setString(3, msg);
            stmt1.setString(4, timerStr);
            stmt1.executeUpdate();
            con.commit();
            con.setAutoCommit(true);
        } catch (Exception e) {
            ret = false;
            rollback(con);
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt1);
        }
        return ret;
    }

    /**
     * Stores a group notification. From is the empty string and Nty is 'Y'. Otherwise it follows
     * saveMsgLog, with the group id as the first parameter.
     */
    public boolean saveNotifyLog(int grpId, String note) {
        boolean ret = true;
        Connection con = null;
        PreparedStatement stmt1 = null;
        try {
            DBType dbType = getDBConn().getDbType();
            con = getDBConn().getConnection();
            String timerStr = getTimeString(new java.util.Date());

            con.setAutoCommit(false);
            String sql1 = ""; 
            if (dbType == DBType.Hana) {
                sql1 = "insert into \"IMGLG\" values(\"IMGLG_S\".NEXTVAL,'',?,?,?,'Y')";
            } else {
                sql1 = "insert into \"IMGLG\" values('',?,?,?,'Y')";
            }
            
            stmt1 = con.prepareStatement(sql1);
            stmt1.setInt(1, grpId);
            stmt1.setString(2, note);
            stmt1.setString(3, timerStr);
            stmt1.executeUpdate();
            con.commit();
            con.setAutoCommit(true);
        } catch (Exception e) {
            ret = false;
            rollback(con);
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt1);
        }
        return ret;
    }

    /**
     * Gets all messages of the group that are newer than the user's departure time.
     * The <code>time</code> argument is not used.
     */
    public Vector<GroupMessageLogBean> getAllUnreadMsg(String userCode, int grpId, java.util.Date time) {
        Vector<GroupMessageLogBean> result = new Vector<GroupMessageLogBean>();
        PreparedStatement stmt = null;
        try {
            Connection con = getDBConn().getConnection();
            // The departure-time subquery is correlated on T0.GrpId and appears twice, once inside
            // exists and once as the compared value, so userCode fills both placeholders. A
            // message counts as unread only when its time is strictly later than the departure
            // time.
            String sqlTime = "select T1.\"DptTime\" from \"IMLTM\" T1 where T1.\"UsrCode\"=?"
                    + " and " + "\"GrpId\"" ;
            sqlTime += "=T0." + "\"GrpId\"";

            // grpId is written into the text, so only the two user placeholders are bound below.
            String sql = "select T0.*  from \"IMGLG\" T0 where T0." + "\"GrpId\"" + "=" + grpId;
            sql += " and T0." + "\"Time\"" + " > case when exists(" + sqlTime + ") then (" + sqlTime + ") else '' end";            
                        
            stmt = con.prepareStatement(sql);
            stmt.setString(1, userCode);
            stmt.setString(2, userCode);
            ResultSet retSet = stmt.executeQuery();
            while (retSet.next()) {
                GroupMessageLogBean log = new GroupMessageLogBean();
                log.setId(retSet.getInt("Id"));
                log.setFrom(retSet.getString("From"));
                log.setGrpId(retSet.getInt("GrpId"));
                log.setMsg(retSet.getString("Msg"));
                log.setTime(retSet.getTimestamp("Time"));
                // Nty "N" maps to false; 'Y' or any other value maps to true.
                log.setIsNotification(retSet.getString("Nty"));
                result.add(log);
            }

        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    /**
     * Returns, as strings, the ids of the groups listed for the user in IMGP1 that hold at least
     * one message at or after the user's departure time. This uses >= where getAllUnreadMsg uses
     * >. A message stamped exactly at the departure time therefore marks its group here, yet
     * getAllUnreadMsg does not return it.
     */
    public Set<String> getAllUnreadGrpID(String userCode, java.util.Date time) {

        Set<String> result = new HashSet<String>();
        java.sql.PreparedStatement stmt = null;
        try {
            Connection con = getDBConn().getConnection();

            String sqlGrp = "select distinct \"GrpId\" from \"IMGP1\" where \"UsrCode\" = ?";
            String sqlTime = "select T1.\"DptTime\" from \"IMLTM\" T1 where T1.\"UsrCode\"=? and \"GrpId\"=T0.\"GrpId\"";
            String sql2 = "select distinct T0." + "\"GrpId\"" + "  from " + "\"IMGLG\"" + " T0 where T0."
                    + "\"GrpId\"" + " in (" + sqlGrp + ")" + " and T0." + "\"Time\"" + " >= case when exists("
                    + sqlTime + ") then (" + sqlTime + ") else '' end";

            stmt = con.prepareStatement(sql2);
            // Placeholders follow the text order: the membership subquery, then the departure
            // subquery twice.
            stmt.setString(1, userCode);
            stmt.setString(2, userCode);
            stmt.setString(3, userCode);
            ResultSet retSet = stmt.executeQuery();
            while (retSet.next()) {
                result.add(retSet.getString("GrpId"));
            }
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    /**
     * Returns one page of group history before endTime, newest first. Positions are counted from
     * the newest qualifying message: endLine is the position of the page's last row and count is
     * the page size, so the page covers endLine-count+1 to endLine. Only messages after the user's
     * IMGDT clear time qualify.
     */
    public Vector<GroupMessageLogBean> pullGroupMessage(String UserId, int grpId, int count, int endLine,
            String endTime) {

        Vector<GroupMessageLogBean> result = new Vector<GroupMessageLogBean>();
        PreparedStatement stmt1 = null;
        PreparedStatement stmt = null;
        try {
            Connection con = getDBConn().getConnection();

            int numOfItm = 0;
            int numToQuery = 0;
            // Reads the user's IMGDT time for this group, set when the history was cleared.
            // Messages are counted and fetched only if strictly later than it.
            String sqlTime = "select TOP 1 " + "\"Time\"" + " from " + "\"IMGDT\"" + " where " + "\"GrpId\""+ "=" + grpId 
                    + " and " + "\"Owner\"" + "=?";
            String sql1 = "select count(*)  from " + "\"IMGLG\"" + " where " + "\"GrpId\"" + "=? and " + "\"Time\"" + " < ?";
            sql1 += " and " + "\"Time\"" + " > case when exists(" + sqlTime + ") then (" + sqlTime + ") else '' end";
            
            stmt1 = con.prepareStatement(sql1);            
            stmt1.setInt(1, grpId);
            stmt1.setString(2, endTime);
            stmt1.setString(3, UserId);
            stmt1.setString(4, UserId);
            
            ResultSet retSet1 = stmt1.executeQuery();
            if (retSet1.next()) {
                numOfItm = retSet1.getInt(1);
            }
            
            // numOfItm is how many messages qualify, and a page that runs past them is shortened.
            // With count 20, endLine 40 and 30 messages, numToQuery is 20 - (40 - 30) = 10,
            // covering positions 21 to 30.
            numToQuery = count;
            if (endLine > numOfItm) {
                numToQuery = count - (endLine - numOfItm);
            }

            // The page lies wholly beyond the messages. With count 20, endLine 60 and 30 messages,
            // numToQuery is -10 and an empty result returns. A value of 0 still runs the query
            // with TOP 0.
            if (numToQuery < 0) {
                return result;
            }

            // Three nested selects do the paging. The innermost takes the endLine newest
            // qualifying rows; the middle one reorders them oldest first and keeps numToQuery; the
            // outer one sorts newest first. With count 20, endLine 40 and 100 messages, that gives
            // positions 21 to 40.
            String sql = "select * from (select TOP " + String.valueOf(numToQuery) + " * from (select TOP "
                    + String.valueOf(endLine) ;
            sql += " *  from " + "\"" + "IMGLG" + "\"" + " where " + "\"" + "GrpId" + "\"" + "=? and "
                    + "\"" + "Time" + "\"" + " < ? and " + "\"" + "Time" + "\"" + " > case when exists("
                    + sqlTime + ") then (" + sqlTime + ") else '' end order by " + "\"" + "Time" + "\""
                    + " desc) T1 order by " + "\"" + "Time" + "\"" + " asc) T2 order by " + "\"" + "Time" + "\""
                    + " desc";

            stmt = con.prepareStatement(sql);
            // These are the same four parameters as the count query, in the same order.
            stmt.setInt(1, grpId);
            stmt.setString(2, endTime);
            stmt.setString(3, UserId);
            stmt.setString(4, UserId);
            
            ResultSet retSet = stmt.executeQuery();
            while (retSet.next()) {
                GroupMessageLogBean log = new GroupMessageLogBean();
                log.setId(retSet.getInt("Id"));
                log.setFrom(retSet.getString("From"));
                log.setGrpId(retSet.getInt("GrpId"));
                log.setMsg(retSet.getString("Msg"));
                log.setTime(retSet.getTimestamp("Time"));
                log.setIsNotification(retSet.getString("Nty"));
                result.add(log);
            }
        } catch (Exception e) {
             Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt1);
            DbUtils.close(stmt);
        }
        return result;
    }
        
}
