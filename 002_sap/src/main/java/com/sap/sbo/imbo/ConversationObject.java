/*
 * Creates conversation rows and clears per-user history in the chat tables, through the connection
 * that BaseObject opens on first use and then keeps. Each public method builds its SQL for the
 * connection's database type and runs a single insert, update or delete. Any exception is logged
 * at SEVERE and becomes a false return, so callers never see it thrown. One-to-one conversations
 * use IMCVS rows keyed by peer and IMPLG message rows. Group conversations use IMCVS rows keyed by
 * group, plus an IMGDT row whose time marks where the user's visible group history starts. The
 * public methods close their statements in finally blocks, but the connection itself stays open
 * for later calls.
 */
package com.sap.sbo.imbo;

import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConversationObject extends BaseObject {
    
    
    public ConversationObject(ServerInfo serInfo, String dbName, DBType dbType) { 
        super(serInfo, dbName, dbType);        
    }
         
    /**
     * Creates a one-to-one conversation row for userCode with peer. On SQL Server the insert gives
     * six values and no id. On Hana the id is first read from the IMCVS_S sequence and written as
     * the leading value, so the bound parameters keep the same positions on both.
     */
    public boolean addConversation(String userCode, String peer) {
        boolean ret = true;
        Statement idStmt = null;
        PreparedStatement stmt = null;
        
        try {
            Connection conn = getDBConn().getConnection();
            DBType dbType = getDBConn().getDbType();
            String sql = null;
            if (dbType == DBType.SqlServer) {
                // After the user code come 0 (the group overload puts 1 here), the peer, 0 for the
                // group id, NULL for the time and a trailing 0.
                sql = "insert into \"IMCVS\" " + "values(?,0,?,0,NULL,0)";
            } else if (dbType == DBType.Hana) {
                int nextId = 0;
                idStmt = conn.createStatement();
                ResultSet idRs = 
                        idStmt.executeQuery("select \"IMCVS_S\".NEXTVAL from dummy;");
                // If the sequence returns no row, nextId stays 0 and the insert uses id 0.
                if (idRs.next()) {
                    nextId = idRs.getInt(1);                    
                }
                sql = "insert into \"IMCVS\" " + "values(" + nextId + ",?,0,?,0,NULL,0)";
            }
                
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, userCode);
            stmt.setString(2, peer);
            int effectedRow = stmt.executeUpdate();
                        
            // A row count of zero is turned into an exception, so the catch block logs it and the
            // method returns false.
            if (effectedRow <= 0) {
                throw new SQLException("add conversation fail!");
            }
            
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
            ret = false;
        } finally {
            DbUtils.close(idStmt);
            DbUtils.close(stmt);
        }
        
        return ret;
    }
    
    /**
     * Group variant of the insert: the flag is 1, the peer is NULL and the group id is written
     * into the SQL text, so userCode is the only bound parameter.
     */
    public boolean addConversation(String userCode, int grpId) {
        boolean ret = true;
        Statement idStmt = null;
        PreparedStatement stmt = null;
        
        try {
            Connection conn = getDBConn().getConnection();
            DBType dbType = getDBConn().getDbType();
            String sql = null;
            if (dbType == DBType.SqlServer) {
                sql = "insert into \"IMCVS\" " + "values(?,1,NULL," + grpId
                        + ",NULL,0)";
            } else if (dbType == DBType.Hana) {
                int nextId = 0;
                idStmt = conn.createStatement();
                ResultSet idRs = 
                        idStmt.executeQuery("select \"IMCVS_S\".NEXTVAL from dummy;");
                if (idRs.next()) {
                    nextId = idRs.getInt(1);                    
                }
                sql = "insert into \"IMCVS\" " + "values(" + nextId + ",?,1,NULL," + grpId
                        + ",NULL,0)";
            }
                
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, userCode);
            int effectedRow = stmt.executeUpdate();
                        
            if (effectedRow <= 0) {
                throw new SQLException("add conversation fail!");
            }
            
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
            ret = false;
        } finally {
            DbUtils.close(idStmt);
            DbUtils.close(stmt);
        }
        
        return ret;
    } 
    
    /**
     * Removes each IMPLG message row owned by userCode that was sent to or received from peer.
     * Only the owner's copies are deleted; rows whose Owner is peer stay.
     */
    public boolean deleteMessage(String userCode, String peer) {
        PreparedStatement stmt = null;
        try {    
            Connection conn = getDBConn().getConnection();
            String sql = "delete from \"IMPLG\" where \"Owner\" = " +
                    "?" + " and (\"To\" = " + "?" + 
                    " or \"From\" = " + "?" + ")";
                
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, userCode);
            stmt.setString(2, peer);
            stmt.setString(3, peer);
            int effectedRow = stmt.executeUpdate();
            
            // Deleting zero rows still counts as success, so clearing an empty history returns
            // true.
            if (effectedRow < 0) {
                throw new SQLException("delete message fail!");
            }
            
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
            return false;
        } finally {
            DbUtils.close(stmt);
        }
        return true;
    }  
    
    /**
     * Group messages are not deleted here. Instead the current time is stored in the user's IMGDT
     * row for the group: the row is inserted on first use and updated afterwards. pullGroupMessage
     * reads that time and returns only messages strictly later, so everything up to now drops out
     * of this user's history. Because the time is formatted to whole seconds, a message stamped in
     * the same second is hidden too.
     */
    public boolean deleteMessage(String userCode, int grpId) {
        PreparedStatement stmt = null;
        Statement idStmt = null;
        PreparedStatement updStmt = null;
        try {
            Connection conn = getDBConn().getConnection();
            String sql1 = "select COUNT(*) from \"IMGDT\" where " + "\"Owner\"" + "=? and "
                    + "\"GrpId\"" + "='"
                    + grpId + "'";
                 
            stmt = conn.prepareStatement(sql1);
            stmt.setString(1, userCode);
            ResultSet retSet = stmt.executeQuery(); 
            String sql2 = null;
            DBType dbType = getDBConn().getDbType();           
        
            // COUNT(*) returns one row even when nothing matches, so a successful query always
            // enters this branch. The count is 0 before the user's first clear of this group.
            if (retSet.next()) {
                int count = retSet.getInt(1);
                if (count == 0) {                    
                    if (dbType == DBType.SqlServer) {
                        sql2 = "insert into \"IMGDT\" " + "values(?,'" + grpId 
                                + "','" + getTimeString(new java.util.Date())
                                + "')";
                    } else if (dbType == DBType.Hana) {
                        int nextId = 0;
                        idStmt = conn.createStatement();
                        ResultSet idRs = 
                                idStmt.executeQuery("select \"IMGDT_S\".NEXTVAL from dummy;");
                        if (idRs.next()) {
                            nextId = idRs.getInt(1);
                        }
                        // On Hana the id comes from IMGDT_S as the first value; the SQL Server
                        // insert leaves the id out.
                        sql2 = "insert into \"IMGDT\" " + "values(" + nextId 
                                + ",?,'" + grpId 
                                + "','" + getTimeString(new java.util.Date())
                                + "')";                        
                    }
                } else {
                    // An existing row keeps its id; only its time moves forward to now.
                    sql2 = "update \"IMGDT\"" 
                        + " set \"Time\"='" + getTimeString(new java.util.Date()) + "'"
                        + " where \"Owner\"=? and \"GrpId\"='" + grpId + "'";
                }
            } 
                
            // every variant of sql2 takes the user code as its only parameter
            updStmt = conn.prepareStatement(sql2);
            updStmt.setString(1, userCode);
            int effectedRow = updStmt.executeUpdate();
                        
            // Unlike the one-to-one deleteMessage, zero affected rows here counts as failure.
            if (effectedRow <= 0) {
                throw new SQLException("delete message fail!");
            }
                        
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
            return false;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(idStmt);
            DbUtils.close(updStmt);
        }
        return true;
    }
    
    /**
     * Returns the highest IMPLG id exchanged between the two users in either direction. AND binds
     * tighter than OR, so the condition reads (From=user and To=peer) or (From=peer and To=user).
     * With no match, MAX yields NULL, which getInt reads as 0; an exception also gives 0.
     */
    private int getMaxMsgId(String userCode, String peer) {
        int ret = 0;
        try {
            Connection conn = getDBConn().getConnection();
            String sql = "select MAX(" + "\"Id\"" + ") from " + "\"IMPLG\"" + " where " + "\"From\"" 
                    + " =?" + " and " + "\"" + "To" + "\"" 
                    + " =?" + " or "
                    + "\"" + "From" + "\"" + " =?" 
                    + " and " + "\"" + "To" + "\"" + " =?";
            
            PreparedStatement stmt = conn.prepareStatement(sql);
            stmt.setString(1, userCode);
            stmt.setString(2, peer);
            stmt.setString(3, peer);
            stmt.setString(4, userCode);
            ResultSet retSet = stmt.executeQuery();
            if (retSet.next()) {
                ret = retSet.getInt(1);
            } 
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
            ret = 0;
        }
        return ret;
    }  
    
    /**
     * Returns the highest IMGLG id in the group, or 0 when the group has no messages or the query
     * fails. The group id is concatenated into the text, so a plain Statement runs it.
     */
    private int getMaxMsgId(String userCode, int grpId) {
        int ret = 0;
        try {
            Connection conn = getDBConn().getConnection();
            String sql = "select MAX(" + "\"Id\"" + ") from " + "\"IMGLG\"" + " where " + "\"GrpId\"" 
                    + " =" + grpId;
            
            Statement stmt = conn.createStatement();
            ResultSet retSet = stmt.executeQuery(sql);
            if (retSet.next()) {
                ret = retSet.getInt(1);
            } 
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
            ret = 0;
        }
        return ret;
    }
}
