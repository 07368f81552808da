/*
 * Stores and reads private chat messages in the IMPLG table through the connection that BaseObject
 * supplies, and counts unread ones. Each message is kept as two rows, one per owner, so every
 * IMPLG read and delete here also filters on the Owner column as well as on the From/To pair.
 * Unread checks compare a message's Time against the DptTime that IMLTM holds for the user and the
 * peer or group. Every method catches and logs its own exceptions and reports failure through its
 * return value: false, 0 or a possibly empty Vector.
 */
package com.sap.sbo.imbo;

import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PrivateMsgLogObject extends BaseObject  {
    
    public PrivateMsgLogObject(ServerInfo serInfo,String dbName,DBType dbType)
    {
        super(serInfo,dbName,dbType);
    }
    
    /**
     * Returns true only when both rows were inserted and committed; on any exception the
     * connection is passed to rollback and false is returned.
     */
    public boolean saveMsgLog(String from, String to, String msg) {
        boolean ret = true;
        Connection con = null;
        PreparedStatement stmt1 = null;
        PreparedStatement stmt2 = null;
        try {
            
            DBType dbType = this.getDBConn().getDbType();
            con = this.getDBConn().getConnection();
            // Both rows get the same time string, so the two copies of one message carry identical
            // Time values.
            String timerStr = this.getTimeString(new Date());  
            
            con.setAutoCommit(false);
            
            /* The log is saved twice, once in the sender's and once in the
             * receiver's mailbox. Both inserts are executed separately and
             * committed together, since auto commit is off.
             */ 
            String sql1 = "";
            String sql2 = "";
            
            // On Hana the first column is filled from the IMPLG_S sequence; on other databases
            // only the five data values are given and the id is left to the table.
            if (dbType == DBType.Hana)
            {
                sql1 = "insert into \"IMPLG\" values(\"IMPLG_S\".NEXTVAL,?,?,?,?,?)";
                sql2 = "insert into \"IMPLG\" values(\"IMPLG_S\".NEXTVAL,?,?,?,?,?)";
            }
            else
            {
                sql1 = "insert into \"IMPLG\" values(?,?,?,?,?)";
                sql2 = "insert into \"IMPLG\" values(?,?,?,?,?)";
            }
            
             stmt1 = con.prepareStatement(sql1);
            
            // Parameter order is Owner, From, To, Msg, Time; this row is owned by the sender.
            stmt1.setString(1,from);
            stmt1.setString(2,from);
            stmt1.setString(3,to);
            stmt1.setString(4,msg);
            stmt1.setString(5,timerStr);
            
            stmt2 = con.prepareStatement(sql2);
            
            // Same message, but owned by the receiver, so each side can later delete its own copy
            // without touching the other.
            stmt2.setString(1,to);
            stmt2.setString(2,from);
            stmt2.setString(3,to);
            stmt2.setString(4,msg);
            stmt2.setString(5,timerStr);
            
            stmt1.executeUpdate();
            stmt2.executeUpdate();
            
            con.commit();           
            
            con.setAutoCommit(true);
            
        } catch (Exception e) {
            ret = false;
            rollback(con);
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            // Only the statements are closed here; the connection stays open for later calls.
            DbUtils.close(stmt1);
            DbUtils.close(stmt2);
        }
        return ret;
    }
    
    /**
     * Returns the number of unread private messages for userCode, or, when there are none, the
     * number of unread group messages; the two counts are never added. Example: 3 unread private
     * messages give 3 without the group query running, while 0 private and 2 group messages give
     * 2. Any exception yields 0, because cnt only becomes nonzero as the last step of whichever
     * query sets it.
     */
    public int getUnreadMsgCount(String userCode, Date time) {
        
        int cnt = 0;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        try {
            Connection con = this.getDBConn().getConnection();
            
            //get cnt of unread message
            String sqlTime = "select T1.\"DptTime\" from \"IMLTM\" T1 where T1.\"" + 
                    "UsrCode" + "\"=? and \"" + 
                    "Peer" + "\"=T0.\"" + "From" + "\"";
                    
            // sqlTime is inlined twice, in the exists test and as the value, so the statement has
            // four placeholders, all bound to userCode below. When IMLTM holds no row for the
            // pair, the else branch supplies the lower bound instead.
            String sql = "select COUNT(*)  from \"IMPLG\" T0 where T0.\"" + "To" + "\"=?" +
                        " and T0.\"" + "Owner" + "\"=? and T0.\"" + "Time" + 
                        "\" >= case when exists(" + sqlTime + ") then (" + sqlTime + ") else '' end";
            
            stmt = con.prepareStatement(sql);
            
            stmt.setString(1,userCode);
            stmt.setString(2,userCode);
            stmt.setString(3,userCode);
            stmt.setString(4,userCode);
            
            ResultSet retSet = stmt.executeQuery();            
                               
            if (retSet.next()){               
                cnt = retSet.getInt(1);                              
            }
            
            //get cnt of unread group message
            if(cnt == 0)
            {
                // Groups the user belongs to according to IMGP1; distinct drops repeated
                // memberships.
                String sql1 = "select distinct(\"" + "GrpId" + "\")" +
                                                "from \"IMGP1\" where \"" + "UsrCode" + "\" = ?";
                    
                String sqlTime2 = "select T1.\"" + "DptTime" + "\" from \"IMLTM\" T1 where T1.\"" + 
                        "UsrCode" + "\" = ? and T1.\"" + 
                        "GrpId" + "\" = T0.\"" + "GrpId" + "\"";

                // Three placeholders in text order: the membership subquery, then sqlTime2 in the
                // exists test and again as the value. This query has no Owner filter, unlike the
                // private one.
                String sql2 = "select COUNT(*)  from \"IMGLG\" T0 where T0.\"" + "GrpId" + 
                        "\" in (" + sql1 + ") and T0.\"" + "Time" + 
                        "\" >= case when exists(" + sqlTime2 + ") then (" + sqlTime2 + ") else '' end";

                stmt2 = con.prepareStatement(sql2);
                
                stmt2.setString(1,userCode);
                stmt2.setString(2,userCode);
                stmt2.setString(3,userCode);
                
                retSet = stmt2.executeQuery();  

                if (retSet.next()){               
                    cnt = retSet.getInt(1);                              
                }                
            }
        }
        catch(Exception e)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        }
        finally
        {
            DbUtils.close(stmt);
            DbUtils.close(stmt2);
        }
        
        return cnt;
    }
    
    /**
     * Returns the rows behind the private count of getUnreadMsgCount, with the same filter and the
     * same four userCode bindings, in the order the database returns them. On an exception the
     * rows mapped so far are returned, possibly none.
     */
    public Vector<PrivateMsgLogBean> getAllUnreadMsg(String userCode, Date time) {
        Vector<PrivateMsgLogBean> result = new Vector<PrivateMsgLogBean>();
        PreparedStatement stmt = null;
        try {
            Connection con = this.getDBConn().getConnection();
            
            String sqlTime = "select T1.\"" + "DptTime" + "\" from \"IMLTM\" T1 where T1.\"" + 
                    "UsrCode" + "\"=? and \"" + "Peer" + 
                    "\"=T0.\"" + "From" + "\"";
            
            String sql = "select T0.*  from \"IMPLG\" T0 where T0.\"" + "To" + 
                    "\"=? and T0.\"" + "Owner" + "\"=? and T0.\"" + "Time" + 
                    "\" >= case when exists(" + sqlTime + ") then (" + sqlTime + ") else '' end";
            
            stmt = con.prepareStatement(sql);
            
            stmt.setString(1,userCode);
            stmt.setString(2,userCode);
            stmt.setString(3,userCode);
            stmt.setString(4,userCode);
            
            ResultSet retSet2 = stmt.executeQuery();
            
            while (retSet2.next()) {
                PrivateMsgLogBean log = new PrivateMsgLogBean();
                // Maps one IMPLG row by column name; Time is read as a timestamp although
                // saveMsgLog writes it with setString.
                log.setId(retSet2.getInt("Id"));
                log.setOwner(retSet2.getString("Owner"));
                log.setFrom(retSet2.getString("From"));
                log.setTo(retSet2.getString("To"));
                log.setMsg(retSet2.getString("Msg"));
                log.setDate(retSet2.getTimestamp("Time"));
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
     * Pages backwards through one conversation as seen by owner. endLine is how far down from the
     * newest message before endTime the page reaches and count is the page size, so the page
     * covers positions endLine-count+1 to endLine counted from the newest, returned newest first.
     */
    public  Vector<PrivateMsgLogBean> pullPrivateMessage(String from, String to, String owner, int count, int endLine, String endTime) {
        Vector<PrivateMsgLogBean> result = new Vector<PrivateMsgLogBean>();
        PreparedStatement stmt1 = null;
        PreparedStatement stmt = null;
        try {
            Connection con = this.getDBConn().getConnection();
            int numOfItm = 0;
            
            // In SQL, and binds tighter than or, so this matches messages in either direction
            // between from and to.
            String sql1 = "select count(*) from \"IMPLG\" where (\"" + "From" + 
                    "\"=? and \"" + "To" + "\"=? or \"" + "From" + 
                    "\"=? and \"" + "To" + "\"=?) and \"" + 
                    "Owner" + "\"=? and \"" + "Time" + 
                    "\" < ?";
            
            stmt1 = con.prepareStatement(sql1);
            
            stmt1.setString(1,from);
            stmt1.setString(2,to);
            stmt1.setString(3,to);
            stmt1.setString(4,from);
            stmt1.setString(5,owner);
            stmt1.setString(6,endTime);
            
            ResultSet retSet1 = stmt1.executeQuery(); 
            if(retSet1.next())
            {
                numOfItm = retSet1.getInt(1);
            }
            
            // Shortens the last page when fewer messages exist than endLine. Example: 25 messages,
            // endLine 30 and count 20 give numToQuery 20-(30-25)=15, i.e. positions 11 to 25;
            // without the cut, TOP 20 of the oldest would reach back to position 6 and repeat rows
            // of the previous page.
            int numToQuery = count;
            if(endLine > numOfItm)
            {
                numToQuery = count - (endLine - numOfItm);
            }
            // A negative size means the page starts beyond the last message, e.g. 5 messages with
            // endLine 30 and count 20 give -5; a size of zero still runs the query and returns
            // nothing.
            if(numToQuery < 0)
            {
                return result;
            }
            
            //ensure the returned result is in the time sequence.
            String sql = "select * from (" +
                         "select TOP " + String.valueOf(numToQuery) + " * from (select TOP " + String.valueOf(endLine) + "* from \"" + "IMPLG" + "\" where (\"" + 
                    "From" + "\"=? and \"" + "To" + 
                    "\"=? or \"" + "From" + "\"=? and \"" + "To" + 
                    "\"=?) and \"" + "Owner" + "\"=? and \"" + 
                    "Time" + "\" < ? order by \"" +   "Time" +
                    "\" desc) T1 order by \"" +
                    "Time" + 
                    "\" asc) T2 order by \"" + "Time" + 
                    "\" desc";
            
            // The innermost TOP endLine takes the newest endLine rows, the middle TOP numToQuery
            // keeps the oldest of those, and the outer order by puts the page newest first. The
            // two sizes are part of the SQL text, while the six placeholders repeat the bindings
            // of the count query.
            stmt = con.prepareStatement(sql);
            
            stmt.setString(1,from);
            stmt.setString(2,to);
            stmt.setString(3,to);
            stmt.setString(4,from);
            stmt.setString(5,owner);
            stmt.setString(6,endTime);
            
            ResultSet retSet = stmt.executeQuery();
            
            while (retSet.next()) {
                PrivateMsgLogBean log = new PrivateMsgLogBean();
                log.setId(retSet.getInt("Id"));
                log.setOwner(retSet.getString("Owner"));
                log.setFrom(retSet.getString("From"));
                log.setTo(retSet.getString("To"));
                log.setMsg(retSet.getString("Msg"));
                log.setDate(retSet.getTimestamp("Time"));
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
    
    /**
     * Removes owner's copies of every message between user1 and user2 in both directions; the
     * other side's copies, stored under their own Owner by saveMsgLog, remain. Returns false only
     * when an exception occurs, so deleting nothing still returns true.
     */
    public boolean deleteMessageLog(String owner, String user1, String user2)
    {
        boolean ret = true;
        PreparedStatement stmt = null;
        try {
            Connection con = this.getDBConn().getConnection();
            
            String sql = "delete from \"IMPLG\" where \"" + "Owner" + 
                            "\"=? and " + "(\"" + "From" + 
                            "\"=? and \"" +
                            "To" + "\"=? " + "or \"" +
                            "From" + "\"=? and \"" +
                            "To" + "\"=?)";
            
            stmt = con.prepareStatement(sql);
            
            stmt.setString(1,owner);
            stmt.setString(2,user1);
            stmt.setString(3,user2);
            stmt.setString(4,user2);
            stmt.setString(5,user1);
            
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ret = false;
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
        }
        finally {
            DbUtils.close(stmt);
        }
        return ret;
    }
}
