/*
 * Stores chat groups and their member lists in the IMGRP and IMGP1 tables, and holds one group in
 * memory as a group bean plus a vector of member beans. A new group is built with setName and
 * setUsers, then written by add, which picks a HANA or non-HANA insert path and stores the new id
 * only after commit. getById instead loads an existing group and its members into the same state.
 * addGroupUser and removeGroupUser act on the held group id, so add or getById must succeed first.
 */
package com.sap.sbo.imbo;

import com.sap.sbo.imdb.DBConnection;
import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GroupObject extends BaseObject {
    /**
     * Id, name and creation date of the one group this object stands for; the id changes only
     * through a successful add or getById.
     */
    private GroupBean m_groupBean = new GroupBean();
    /**
     * setUsers and addGroupUser append to this list and getById replaces it; removeGroupUser and
     * removeGroup leave it as it is.
     */
    private Vector<GroupUserBean> m_groupUsers = new Vector<GroupUserBean>();

    public GroupObject(ServerInfo serInfo, String dbName, DBType dbType) {
        super(serInfo, dbName, dbType);
    }

    public void setName(String name) {
        m_groupBean.setName(name);
    }

    /**
     * Each bean takes the group id held when it is called, so users set before add keep that older
     * id; the inserts in add use the newly obtained id instead.
     */
    private void addUser(String user) {
        GroupUserBean groupUserBean = new GroupUserBean();
        groupUserBean.setGroupId(m_groupBean.getGroupId());
        groupUserBean.setUserCode(user);
        m_groupUsers.add(groupUserBean);
    }

    /**
     * Appends rather than replaces, so a repeated code gives a second bean and, on add, a second
     * member row.
     */
    public void setUsers(String[] users) {
        for (String str : users)
            addUser(str);
    }

    /**
     * Every type other than Hana goes through add4Sql, not just SQL Server.
     */
    public boolean add() {
        boolean ret = true;
        DBType dbType = getDBConn().getDbType();
        if (dbType == DBType.Hana)
            ret = add4Hana();
        else
            ret = add4Sql();
        return ret;
    }

    /**
     * The group id is read from sequence IMGRP_S before the transaction starts and is then
     * inserted explicitly; if the query returns no row, the id stays 1.
     */
    private boolean add4Hana() {
        boolean ret = true;
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement grpStmt = null;

        try {
            conn = getDBConn().getConnection();
            int grpId = 1;
            stmt = conn.createStatement();
            ResultSet retVal = stmt.executeQuery("select \"IMGRP_S\".NEXTVAL from dummy;");
            if (retVal.next())
                grpId = retVal.getInt(1);
            String addGroupSql = "insert into \"IMGRP\" values(?,?,?)";
            // Autocommit is turned off only after the id is read, so the group row and all member
            // rows commit or roll back together, and a zero row count is raised as an exception to
            // reach that rollback.
            conn.setAutoCommit(false);
            grpStmt = conn.prepareStatement(addGroupSql);
            grpStmt.setInt(1, grpId);
            grpStmt.setString(2, m_groupBean.getName());
            grpStmt.setString(3, getTimeString());
            int affectedRows = grpStmt.executeUpdate();
            if (affectedRows == 0)
                throw new SQLException("Insert group fail!");

            int grpUserLineId = 1;
            stmt.close();
            stmt = conn.createStatement();
            String sql = "";
            for (GroupUserBean user : m_groupUsers) {
                // The values are positional, so they must follow the table's column order: a
                // sequence id, then the group id, then the user code.
                sql = "insert into \"IMGP1\" values(\"IMGP1_S\".NEXTVAL,?,?)";
                try (PreparedStatement userStmt = conn.prepareStatement(sql)) {
                    userStmt.setInt(1, grpId);
                    userStmt.setString(2, user.getUserCode());
                    userStmt.executeUpdate();
                }
            }
            conn.commit();
            conn.setAutoCommit(true);

            // This runs only after commit, so on failure the held group id keeps its old value.
            m_groupBean.setGroupId(grpId);
        } catch (Exception e) {
            ret = false;
            rollback(conn);
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(grpStmt);
        }
        return ret;
    }

    /**
     * Only name and time are inserted and the database assigns the id, which is read back through
     * RETURN_GENERATED_KEYS; a missing key counts as a failure and rolls back the whole group.
     */
    private boolean add4Sql() {
        boolean ret = true;
        Connection conn = null;
        PreparedStatement grpStmt = null;

        try {
            conn = getDBConn().getConnection();
            int grpId = 1;
            String addGroupSql = "insert into \"IMGRP\" values(?,?)";
            conn.setAutoCommit(false);
            grpStmt = conn.prepareStatement(addGroupSql, Statement.RETURN_GENERATED_KEYS);
            grpStmt.setString(1, m_groupBean.getName());
            grpStmt.setString(2, getTimeString());
            int affectedRows = grpStmt.executeUpdate();
            if (affectedRows == 0)
                throw new SQLException("Insert group fail!");

            try (ResultSet generatedKeys = grpStmt.getGeneratedKeys()) {
                if (generatedKeys.next())
                    grpId = generatedKeys.getInt(1);
                else {
                    throw new SQLException("Get group id fail!");
                }
            }

            for (GroupUserBean user : m_groupUsers) {
                String sql = "insert into \"IMGP1\" values(?,?)";
                try (PreparedStatement userStmt = conn.prepareStatement(sql)) {
                    userStmt.setInt(1, grpId);
                    userStmt.setString(2, user.getUserCode());
                    userStmt.executeUpdate();
                }
            }
            conn.commit();
            conn.setAutoCommit(true);

            m_groupBean.setGroupId(grpId);
        } catch (Exception e) {
            ret = false;
            rollback(conn);
        } finally {
            DbUtils.close(grpStmt);
        }
        return ret;
    }

    /**
     * Deletes the group row, its member rows and its IMGLG rows in one transaction, so all three
     * deletes apply or none do. An unknown id still returns true, and the in-memory group is left
     * as it is.
     */
    public boolean removeGroup(int grpId) {
        boolean result = true;
        Connection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        try {
            conn = getDBConn().getConnection();
            conn.setAutoCommit(false);
            String sql = "delete from \"IMGRP\" where \"Id\" = " + grpId;
            stmt = conn.prepareStatement(sql);
            stmt.executeUpdate();

            String sql2 = "delete from \"IMGP1\" where \"GrpId\" = " + grpId;
            stmt2 = conn.prepareStatement(sql2);
            stmt2.executeUpdate();

            String sql3 = "delete from \"IMGLG\" where \"GrpId\" = " + grpId;
            stmt3 = conn.prepareStatement(sql3);
            stmt3.executeUpdate();

            conn.commit();
            conn.setAutoCommit(true);

        } catch (Exception e) {
            rollback(conn);
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
            result = false;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(stmt2);
            DbUtils.close(stmt3);
        }
        return result;
    }

    public int getGroupId() {
        return m_groupBean.getGroupId();
    }

    public String getGroupName() {
        return m_groupBean.getName();
    }

    /**
     * Built from the in-memory list, not the database; the HashSet drops repeated codes and has no
     * order.
     */
    public Set<String> getGroupUsers() {
        Set<String> ret = new HashSet<String>();
        for (GroupUserBean bean : m_groupUsers)
            ret.add(bean.getUserCode());
        return ret;
    }

    /**
     * Reads member codes directly from IMGP1 for any id, apart from the held group. On an error it
     * logs and returns the codes gathered so far, so an empty set can mean either no members or a
     * failure.
     */
    public Set<String> getGroupUsers(int grpId) {
        Set<String> result = new HashSet<String>();
        Statement stmt = null;
        try {
            Connection conn = getDBConn().getConnection();
            String sql = "select * from \"IMGP1\" where \"GrpId\" = " + grpId;
            stmt = conn.createStatement();
            ResultSet retSet = stmt.executeQuery(sql);
            String code = "";
            while (retSet.next()) {
                code = retSet.getString(GroupUserTableField.groupUserCode);
                result.add(code);
            }
        } catch (Exception e) {
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    /**
     * Inserts one member row for the held group id, using the IMGP1_S sequence on HANA, and opens
     * no transaction of its own. The user is appended to the in-memory list whenever the insert
     * did not throw, even if the row count was zero.
     */
    public boolean addGroupUser(String userCode) {
        boolean ret = true;
        PreparedStatement stmt = null;
        try {
        	DBType dbType = getDBConn().getDbType();
            Connection conn = getDBConn().getConnection();
            int grpId = m_groupBean.getGroupId();
            String sql = "";
            if( dbType == DBType.Hana )
            	sql = "insert into \"IMGP1\" values(\"IMGP1_S\".NEXTVAL,?,?)";
            else
            	sql = "insert into \"IMGP1\" values(?,?)";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, grpId);
            stmt.setString(2, userCode);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows <= 0)
                ret = false;
            addUser(userCode);
        } catch (Exception e) {
            ret = false;
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt);
        }
        return ret;
    }

    /**
     * Stops at the first failure in the set's iteration order, and earlier inserts remain. For
     * example, if a, b, c are visited in that order and b fails, a is kept, c is never tried and
     * the result is false. An empty set returns true.
     */
    public boolean addGroupUser(Set<String> users) {
        boolean ret = true;
        for (String str : users) {
            if (!addGroupUser(str)) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Deletes by the held group id and the code. A code that is not a member still returns true,
     * and the in-memory list keeps the user.
     */
    public boolean removeGroupUser(String userCode) {
        boolean result = true;
        PreparedStatement stmt = null;
        try {
            String sql = "delete from \"IMGP1\" where \"GrpId\"=? and " + "\"" + GroupUserTableField.groupUserCode
                    + "\"=?";
            Connection conn = getDBConn().getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, m_groupBean.getGroupId());
            stmt.setString(2, userCode);
            stmt.executeUpdate();
        } catch (Exception e) {
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
            result = false;
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }

    /**
     * Returns false with members untouched when no group row has the id. The fill helpers log
     * their own errors and do not rethrow them, so this can return true with partly filled state.
     */
    public boolean getById(int grpId) {
        boolean result = true;
        Statement stmt = null;
        Statement userStmt = null;
        try {
            Connection conn = getDBConn().getConnection();

            // Fill Group Info.
            String sql = "select * from \"IMGRP\" where \"Id\"=" + grpId;
            stmt = conn.createStatement();
            ResultSet resultSet = stmt.executeQuery(sql);
            if (resultSet.next())
                FillGroupBean(resultSet);
            else
                return false;

            // Fill Group User.
            String userSql = "select * from \"IMGP1\" where \"GrpId\"=" + grpId;
            userStmt = conn.createStatement();
            ResultSet userSet = userStmt.executeQuery(userSql);
            FillGroupUserBean(userSet);
        } catch (Exception e) {
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
            result = false;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(userStmt);
        }
        return result;
    }

    /**
     * Reads by column name from the current row, so the caller must already have moved the cursor
     * onto a row.
     */
    private void FillGroupBean(ResultSet retSet) {
        try {
            m_groupBean.setGroupId(retSet.getInt(GroupTableField.groupId));
            m_groupBean.setName(retSet.getString(GroupTableField.groupName));
            m_groupBean.setCreateDate(retSet.getDate(GroupTableField.groupCreateTime));
        } catch (Exception e) {
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
        }
    }

    private void FillGroupUserBean(ResultSet retSet) {
        try {
            // Cleared first so that a reload replaces members instead of adding to them; if a row
            // fails partway, the rows read before it remain.
            m_groupUsers.clear();
            while (retSet.next()) {
                GroupUserBean userBean = new GroupUserBean();
                userBean.setId(retSet.getInt(GroupUserTableField.groupUserId));
                userBean.setGroupId(retSet.getInt(GroupUserTableField.groupUserGrpId));
                userBean.setUserCode(retSet.getString(GroupUserTableField.groupUserCode));
                m_groupUsers.add(userBean);
            }
        } catch (Exception e) {
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Formats the current local time on a 24-hour clock, so 2:05:09 PM gives 14:05:09 after the
     * date part.
     */
    private String getTimeString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }

    /**
     * Loads each group the user belongs to, in ascending id order, into a new GroupObject on the
     * same server, database and type. The result of getById is ignored, so a group that fails to
     * load is still added. Duplicate membership rows give duplicate objects, and an error returns
     * what was built so far.
     */
    public Vector<GroupObject> getUserGroups(String userCode) {
        Vector<GroupObject> ret = new Vector<GroupObject>();
        PreparedStatement stmt = null;
        try {
            Connection conn = getDBConn().getConnection();
            String sql = "select \"GrpId\" from \"IMGP1\" where \"UsrCode\" =? order by \"GrpId\"";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, userCode);
            ResultSet retSet = stmt.executeQuery();

            DBConnection dbConn = getDBConn();

            while (retSet.next()) {
                int grpId = retSet.getInt(GroupUserTableField.groupUserGrpId);
                GroupObject grpObj = new GroupObject(dbConn.getServerInfo(), dbConn.getDBName(), dbConn.getDbType());
                grpObj.getById(grpId);
                ret.add(grpObj);
            }
        } catch (Exception e) {
            Logger.getLogger(GroupObject.this.getClass().getName()).log(Level.SEVERE, null, e);
        } finally {
            DbUtils.close(stmt);
        }

        return ret;
    }
}
