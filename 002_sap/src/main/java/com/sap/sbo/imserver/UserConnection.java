package com.sap.sbo.imserver;

import com.sap.sbo.imbo.ConversationObject;
import com.sap.sbo.imbo.GroupMessageLogBean;
import com.sap.sbo.imbo.GroupMessageLogObject;
import com.sap.sbo.imbo.GroupObject;
import com.sap.sbo.imbo.LastLeaveTimeObject;
import com.sap.sbo.imbo.PrivateMsgLogBean;
import com.sap.sbo.imbo.PrivateMsgLogObject;
import com.sap.sbo.imdb.DBConnection;
import com.sap.sbo.imdb.DBType;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.websocket.Session;

/**
 * One online user of a company: the user's presence (user list) and chat sockets, the robot
 * client, and the user's data calls, which go through the imbo objects.
 */
public class UserConnection {
	/**
	 * Rows per page of pullMsg: the client asks with endLine 20, 40, ...
	 */
	static final int MSG_PAGE_SIZE = 20;

	/**
	 * Business object type (qryBo key) to its table, key column and description column.
	 */
	private static final Map<Integer, String[]> BO_TABLES = new HashMap<Integer, String[]>();
	static {
		BO_TABLES.put(2, new String[] { "OCRD", "CardCode", "CardName" });
		BO_TABLES.put(4, new String[] { "OITM", "ItemCode", "ItemName" });
		BO_TABLES.put(13, new String[] { "OINV", "DocEntry", "CardName" });
		BO_TABLES.put(17, new String[] { "ORDR", "DocEntry", "CardName" });
	}

	private String m_userId;
	private Session m_userListConn;
	private Session m_chatConn;
	private DBType m_dbType;
	private ServerInfo m_serverInfo;
	private String m_dbName;
	private IMCCClient m_NLPClient;

	public UserConnection(String userId, Session userListSession, ConnectionType connType, DBType dbType) {
		m_userId = userId;
		m_dbType = dbType;
		setConn(userListSession, connType);
	}

	public String getUserId() {
		return m_userId;
	}

	public ServerInfo getServerInfo() {
		return m_serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		m_serverInfo = serverInfo;
	}

	public String getDbName() {
		return m_dbName;
	}

	public void setDbName(String dbName) {
		m_dbName = dbName;
	}

	public DBType getDbType() {
		return m_dbType;
	}

	public void setConn(Session session, ConnectionType connType) {
		if (connType == ConnectionType.userList)
			m_userListConn = session;
		else if (connType == ConnectionType.chat)
			m_chatConn = session;
	}

	public Session getConn(ConnectionType connType) {
		if (connType == ConnectionType.userList)
			return m_userListConn;
		if (connType == ConnectionType.chat)
			return m_chatConn;
		return null;
	}

	public Session getUserListConn() {
		return m_userListConn;
	}

	public Session getChatConn() {
		return m_chatConn;
	}

	public IMCCClient getNLPClient() {
		return m_NLPClient;
	}

	public void setNLPClient(IMCCClient client) {
		m_NLPClient = client;
	}

	/**
	 * Senders of the private messages the user has not read yet.
	 */
	public Set<String> getAllUnreadUsrID() {
		Set<String> result = new HashSet<String>();
		for (PrivateMsgLogBean log : new PrivateMsgLogObject(m_serverInfo, m_dbName, m_dbType)
				.getAllUnreadMsg(m_userId, new Date()))
			result.add(log.getFrom());
		return result;
	}

	public Set<String> getAllUnreadGrpID() {
		return new GroupMessageLogObject(m_serverInfo, m_dbName, m_dbType).getAllUnreadGrpID(m_userId, new Date());
	}

	public int getUnreadMsgCount() {
		return new PrivateMsgLogObject(m_serverInfo, m_dbName, m_dbType).getUnreadMsgCount(m_userId, new Date());
	}

	public boolean saveLastLeaveTime(String peer, Date time) {
		return new LastLeaveTimeObject(m_serverInfo, m_dbName, m_dbType).setLastLeaveTime(m_userId, peer, time);
	}

	public boolean saveLastLeaveTime(int grpId, Date time) {
		return new LastLeaveTimeObject(m_serverInfo, m_dbName, m_dbType).setLastLeaveTime(m_userId, grpId, time);
	}

	public boolean saveMsg(String from, String to, String msg) {
		return new PrivateMsgLogObject(m_serverInfo, m_dbName, m_dbType).saveMsgLog(from, to, msg);
	}

	public boolean saveMsg(String from, int grpId, String msg) {
		return new GroupMessageLogObject(m_serverInfo, m_dbName, m_dbType).saveMsgLog(from, grpId, msg);
	}

	public boolean saveNotify(int grpId, String note) {
		return new GroupMessageLogObject(m_serverInfo, m_dbName, m_dbType).saveNotifyLog(grpId, note);
	}

	/**
	 * One page of the user's conversation with peer, before endTime, newest first.
	 */
	public Vector<PrivateMsgLogBean> PullMessage(String peer, int endLine, String endTime) {
		return new PrivateMsgLogObject(m_serverInfo, m_dbName, m_dbType)
				.pullPrivateMessage(m_userId, peer, m_userId, MSG_PAGE_SIZE, endLine, endTime);
	}

	public Vector<GroupMessageLogBean> PullMessage(int grpId, int endLine, String endTime) {
		return new GroupMessageLogObject(m_serverInfo, m_dbName, m_dbType)
				.pullGroupMessage(m_userId, grpId, MSG_PAGE_SIZE, endLine, endTime);
	}

	/**
	 * id is the peer's user code, or the group id when isGrp is not 0.
	 */
	public boolean deleteHistoryMessage(String id, int isGrp) {
		ConversationObject cvs = new ConversationObject(m_serverInfo, m_dbName, m_dbType);
		if (isGrp == 0)
			return cvs.deleteMessage(m_userId, id);
		return cvs.deleteMessage(m_userId, Integer.parseInt(id));
	}

	public Vector<GroupObject> getUserGroups(String userCode) {
		return new GroupObject(m_serverInfo, m_dbName, m_dbType).getUserGroups(userCode);
	}

	public GroupObject getGroupById(int grpId) {
		GroupObject grpObj = new GroupObject(m_serverInfo, m_dbName, m_dbType);
		grpObj.getById(grpId);
		return grpObj;
	}

	/**
	 * The user leaves the group.
	 */
	public boolean quiteGroup(int grpId) {
		GroupObject grpObj = new GroupObject(m_serverInfo, m_dbName, m_dbType);
		return grpObj.getById(grpId) && grpObj.removeGroupUser(m_userId);
	}

	/**
	 * Appends the company's users.
	 */
	public void getAllCompUsers(Vector<UserInfo> users) {
		try {
			Statement stmt = getConnection().createStatement();
			ResultSet retSet = stmt.executeQuery("select \"USER_CODE\", \"U_NAME\" from \"OUSR\" order by \"USER_CODE\"");
			while (retSet.next())
				users.add(new UserInfo(retSet.getString(1), retSet.getString(2)));
			stmt.close();
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}
	}

	public UserInfo getUserInfo() {
		return getUserInfo(m_userId);
	}

	/**
	 * Never null, and its name is never null: the robot has its own name, a code that is no company
	 * user (such as "" of a group notification) gets an empty one.
	 */
	public UserInfo getUserInfo(String code) {
		String name = null;
		if (WebConnection.ROBOT_ID.equals(code))
			name = WebConnection.ROBOT_NAME;
		else {
			try {
				PreparedStatement stmt = getConnection()
						.prepareStatement("select \"U_NAME\" from \"OUSR\" where \"USER_CODE\" = ?");
				stmt.setString(1, code);
				ResultSet retSet = stmt.executeQuery();
				if (retSet.next())
					name = retSet.getString(1);
				stmt.close();
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			}
		}
		return new UserInfo(code, name == null ? "" : name);
	}

	/**
	 * The instances of the business object type key, each as its key and description; empty for a
	 * type that has no table here.
	 */
	public JsonArrayBuilder getBoInst(int key) {
		JsonArrayBuilder arr = Json.createArrayBuilder();
		String[] table = BO_TABLES.get(key);
		if (table == null)
			return arr;
		try {
			Statement stmt = getConnection().createStatement();
			ResultSet retSet = stmt.executeQuery("select \"" + table[1] + "\", \"" + table[2] + "\" from \""
					+ table[0] + "\" order by \"" + table[1] + "\"");
			while (retSet.next()) {
				String name = retSet.getString(2);
				arr.add(Json.createObjectBuilder().add("key", retSet.getString(1)).add("name", name == null ? "" : name));
			}
			stmt.close();
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}
		return arr;
	}

	private Connection getConnection() {
		return DBConnection.getDBConnection(m_serverInfo, m_dbName, m_dbType).getConnection();
	}
}
