/*
 * Serves a chat service over WebSockets at /client/{connFrom}, where each user opens a user-list
 * socket and then, optionally, a chat socket. The user-list connect looks up the database server
 * through the SLD client and replaces any earlier login by the same user. It then registers a
 * UserConnection in the shared static SocketSessionPool and replies with the users and groups. The
 * chat connect only attaches to that pooled UserConnection, so it must come after the user-list
 * connect. Each incoming text is parsed as JSON and dispatched on its "ac" field to a handler,
 * which saves data through UserConnection or GroupObject and pushes JSON to sockets found by user
 * code in the pool. Private messages to the user code "Robot" go to an NLP client instead of to a
 * peer.
 */
package com.sap.sbo.imserver;

import com.sap.sbo.imbo.GroupMessageLogBean;
import com.sap.sbo.imbo.GroupObject;
import com.sap.sbo.imbo.PrivateMsgLogBean;
import com.sap.sbo.imbo.QuestionSuggestionBean;
import com.sap.sbo.imbo.QuestionSuggestionObject;
import com.sap.sbo.imdb.DBConnection;
import com.sap.sbo.imdb.DBType;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.sldclient.util.BASE64Util;
import com.sap.sbo.sldclient.SLDClientCreator;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

/**
 * By default the WebSocket container creates one instance per connection, so the m_ fields hold
 * per-socket state, while g_socketSessionPool is shared by every connection.
 */
@ServerEndpoint(value = "/client/{connFrom}")
public class WebConnection {
	
	/**
	 * User code taken from the URL-decoded sbo_user_code parameter at connect time; stays null for
	 * sockets rejected by their path.
	 */
	private String m_userId;
	/**
	 * Set only once the path is accepted, before either connect handler runs, because both
	 * handlers read their request parameters from it.
	 */
	private Session m_socketSession;
	/**
	 * Either userList or chat; it stays null for a rejected path, so onClose and onMessage match
	 * no branch for such a socket.
	 */
	private ConnectionType m_connType;
	/**
	 * For a user-list socket this is the UserConnection it created, and for a chat socket the one
	 * found in the pool; it stays null when registration does not happen, for example when Live
	 * Collaboration is off.
	 */
	private UserConnection m_userConn;
	
	/**
	 * Pseudo user code for the robot: it is added to the online list at login and matched
	 * case-insensitively by isTalkingToRobot.
	 */
	final static String ROBOT_ID = "Robot";
	final static String ROBOT_NAME = "Roger";

	/**
	 * 1024 * 512 = 524288 characters, applied as the text buffer limit of every incoming socket.
	 */
	final static int MAX_MESSAGE_SIZE = 1024 * 512;
	final static String MSG_ERROR = "E";
	final static String MSG_SUCCESS = "S";
	final static String MSG_NOTE = "N";
	
	/**
	 * Shared by all connections; the calls below key entries by server info, database name and
	 * user code.
	 */
	public static SocketSessionPool g_socketSessionPool = new SocketSessionPool();
	
	/**
	 * The path segment picks the socket type: "clientUserList" or "clientChat". Any other value
	 * closes the session at once without storing it.
	 */
	@OnOpen
	public void onConnect(@PathParam("connFrom") String connFrom, Session session) {
		session.setMaxTextMessageBufferSize(MAX_MESSAGE_SIZE);
		final String fromClientUserList = "clientUserList";
		final String fromClientChat = "clientChat";
		
		ConnectionType connType = ConnectionType.invalid;
		if (fromClientUserList.equals(connFrom))
			connType = ConnectionType.userList;
		else if (fromClientChat.equals(connFrom))
			connType = ConnectionType.chat;
		
		if (connType == ConnectionType.invalid) {
			closeSession(session);
			return;
		}

		m_socketSession = session;
		m_connType = connType;
		if (connType == ConnectionType.userList)
			HandleUserListConnect();
		else if (connType == ConnectionType.chat)
			HandleConversationConnect();
	}

	@OnClose
	public void onClose(CloseReason reason) {
		// a session that a second login has replaced neither leaves the pool nor announces a logout
		if (m_connType == ConnectionType.userList && m_userConn != null && getUserConnection(m_userId) == m_userConn) {
			// The entry is removed under the server info and database name stored in the
			// UserConnection, the same key it was registered under.
			if (m_userConn != null)
				g_socketSessionPool.removeUserConn(m_userConn.getServerInfo(), 
						m_userConn.getDbName(), m_userId);
			
			// Sent to the user-list sockets of every other online user of the same server and
			// database; because removal comes first, this user is no longer in the online set.
			JsonObjectBuilder json = Json.createObjectBuilder();
			json.add("logout", m_userId);
			broadcast(m_userId, json.build().toString(), ConnectionType.userList, true);
		}
		else if (m_connType == ConnectionType.chat) {
			// Only the chat socket is detached; the UserConnection stays in the pool, so the user
			// stays online and later private messages fall back to a {"newMsg":1} notice on the
			// user-list socket.
			if (m_userConn != null) 
				m_userConn.setConn(null, ConnectionType.chat);
		}
		
		// Runs for every close, including rejected sockets and sessions replaced by a second
		// login, which skip both branches above.
		Logger.getLogger(this.getClass().getName()).info("Closing a WebSocket due to " +
				reason.getReasonPhrase());
	}
	
	/**
	 * Routing uses the type fixed in onConnect, so a socket that was rejected, and so has a null
	 * type, ignores all incoming text.
	 */
	@OnMessage
	public void onMessage(String message) {
		if (m_connType == ConnectionType.userList) {
			HandleUserListMessage(message);
		}
		else if (m_connType == ConnectionType.chat) {
			HandleChatMessage(message);
		}
	}

	@OnError
	public void onError(Throwable t) throws Throwable {
	}

	///////////////////////////////////////////////////////////////////////////
	// Handling Connect 
	///////////////////////////////////////////////////////////////////////////
	
	private void HandleUserListConnect() {
		// Verify the session is valid, then add it to the session pool
		
		Map<String, List<String>> params = m_socketSession.getRequestParameterMap();
		// The four parameters are required: for a missing key, Map.get returns null and the get(0)
		// call throws.
		String dbServer = null;
		String dbName = params.get("company_database_name").get(0);
		String dbType = params.get("dbType").get(0);
		try { 
			// Only the user code and the server name are URL-decoded; the database name and type
			// are used exactly as sent. UTF-8 is supported on every Java platform, so the catch is
			// not expected to run.
			m_userId = java.net.URLDecoder.decode(
					params.get("sbo_user_code").get(0),
					"UTF-8");
			dbServer = java.net.URLDecoder.decode(
					params.get("dbserver_name").get(0),
					"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		
		// look up the DB server in the SLD list
		ServerInfo serInfo = null;
		try {
			// When no SLD entry matches, getServerInfo throws; the socket is then closed before it
			// joins the pool, and its onClose only logs because m_userConn is still null.
			serInfo = getServerInfo(dbServer, dbType);
		} 
		catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			
			try {
				m_socketSession.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}

		// close the old session , and use new session 
		if (g_socketSessionPool.isUserConnected(serInfo, dbName,m_userId)) {
			// A second login by the same user on the same server and database evicts the earlier
			// connection before the new one is registered.
			UserConnection oldConn = g_socketSessionPool.
					getUserConnection(serInfo, dbName, m_userId);
			
			JsonObjectBuilder notify = Json.createObjectBuilder();
			// The old sockets receive {"ac":"logoff","params":10}.
			notify.add("ac", "logoff").add("params", 10);
			
			try {
				String notifyStr = notify.build().toString();
				// kick out the old session 
				Session oldULSession = oldConn.getUserListConn();
				// The logoff notice is sent before the socket is closed so that the old client can
				// still read it.
				oldULSession.getBasicRemote().sendText(notifyStr);
				// save the last leave time 
				Set<String> unreadUsers = oldConn.getAllUnreadUsrID();
				Date time = new Date();
				for (String peerId : unreadUsers) {
					oldConn.saveLastLeaveTime(peerId, time);
				}
				// save the last leave time 
				Set<String> unreadGrpIds = oldConn.getAllUnreadGrpID();
				for (String grpId : unreadGrpIds) {
					oldConn.saveLastLeaveTime(Integer.parseInt(grpId), time);
				}
				
				// Removal happens before the old socket closes. Its onClose then finds the pool
				// entry missing or different from its own m_userConn, and skips both the second
				// removal and the logout broadcast.
				g_socketSessionPool.removeUserConn(serInfo, dbName, m_userId);
				closeSession(oldULSession);
				
				// The old chat socket, if there is one, gets the same notice; its own onClose then
				// only clears the chat session on the old UserConnection.
				Session oldCVSSession = oldConn.getChatConn();
				if (oldCVSSession != null) {
					oldCVSSession.getBasicRemote().sendText(notifyStr);
					closeSession(oldCVSSession);
				}
			} catch (IOException e) 
				{Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);}
		}

		// check if Live Collaboration is enabled for this company
		DBType dbTypeTmp = isHana(dbType) ? DBType.Hana: DBType.SqlServer;
		// Only the exact dbType "HANADB" maps to DBType.Hana; any other value maps to
		// DBType.SqlServer. When the feature is off, the socket stays open but unregistered and
		// gets no reply, and a later chat socket for this user is closed because the pool lookup
		// finds nothing.
		if (!LiveCollaborationEnabled(serInfo, dbName, dbTypeTmp)) {
			return;
		}
		
		// Registration must happen before the broadcast below, which returns early while
		// m_userConn is null and takes the server and database from it.
		UserConnection userConn = new UserConnection(m_userId, m_socketSession, m_connType, dbTypeTmp);
		userConn.setServerInfo(serInfo);
		userConn.setDbName(dbName);
		m_userConn = userConn;
		g_socketSessionPool.setUserConnection(userConn);
		
		// after login successful , broadcast to all
		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonArrayBuilder usersArry = Json.createArrayBuilder();
		JsonObjectBuilder objSelf = Json.createObjectBuilder();
		// Other online users receive {"users":[{"code":<this user>,"status":1}]} on their
		// user-list sockets.
		objSelf.add("code",m_userId).add("status", 1);
		usersArry.add(objSelf);
		resp.add("users", usersArry);
		
		String msgStr = resp.build().toString();
		broadcast(m_userId, msgStr, m_connType, true);
		
		// response of the login resp
		resp = Json.createObjectBuilder();
		usersArry = Json.createArrayBuilder();
		
		// When the robot is enabled it is placed first, and the company users are appended after
		// it by getAllCompUsers.
		Vector<UserInfo> users = new Vector<UserInfo>();
		Set<String> onlineUsers = new HashSet<String>();
		// Copied into a new set so that adding ROBOT_ID below does not change the set returned by
		// the pool.
		onlineUsers.addAll( g_socketSessionPool.getAllOnlineUsers(serInfo, dbName));
		
		
		// The robot is offered only when the SLD client returns a bound URL for this server name.
		String B1AUrl = (SLDClientCreator.sldClient().
				getBindedB1AUrl(m_userConn.getServerInfo().getServerName()));
		if (B1AUrl != null) {
			IMCCClient NLPClient = new IMCCClient(B1AUrl);
			// 1. logon to NLP server 
			try {
				// If logon or isRobotEnabled throws, or the robot is disabled, the robot is left
				// out, no NLP client is attached and the login goes on.
				NLPClient.logonBySSO(m_userConn.getServerInfo().getServerName(), 
						m_userConn.getDbName(), 
						m_userId);
				// 2. if NLP is connected and it's available 
				if (NLPClient.isRobotEnabled()) {
					// 2.1 add robot to the submenu user list
					onlineUsers.add(ROBOT_ID); // add robot to the online list 
					UserInfo robotInfo = new UserInfo(ROBOT_ID, ROBOT_NAME);
					users.add(robotInfo);
					
					// 2.2 save the connected NLP client to user connection
					m_userConn.setNLPClient(NLPClient);
					g_socketSessionPool.setUserConnection(m_userConn);
				}
			} catch (Exception e) {
				// on failure the robot is just not enabled for this company 
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			}
		}
		g_socketSessionPool.setUserConnection(m_userConn);
		// Appends every company user to the vector, after the robot entry if one was added.
		userConn.getAllCompUsers(users);
		for(UserInfo user : users){
			JsonObjectBuilder userJson = Json.createObjectBuilder();
			userJson.add("code", user.getUserCode());
			// a null value cannot be added to a JSON object
			userJson.add("name", user.getUserName() == null?"":user.getUserName());
			// Status is 1 for codes in the online set, which includes this user and, when enabled,
			// the robot; otherwise it is 0.
			userJson.add("status",
					onlineUsers.contains(user.getUserCode())?1:0);
			
			usersArry.add(userJson);
		}
		// The reply has the form
		// {"users":[{"code","name","status"}...],"login":1,"groups":[{"grpId","grpName","usrCount"}...]}.
		resp.add("users", usersArry).add("login", 1);
		
		JsonArrayBuilder grpArry = Json.createArrayBuilder();
		// Lists only the groups that contain this user's code, each with its member count.
		Vector<GroupObject> grpObjs = userConn.getUserGroups(m_userId);
		for (GroupObject grp : grpObjs) {
			JsonObjectBuilder grpJson = Json.createObjectBuilder();
			grpJson.add("grpId", grp.getGroupId())
				.add("grpName", grp.getGroupName())
				.add("usrCount", grp.getGroupUsers().size());
			grpArry.add(grpJson);
		}
		resp.add("groups", grpArry);
		
		msgStr = resp.build().toString();
		// The full login reply goes only to this socket; other users got only the short status
		// notice above.
		sendMsg(msgStr);

	}
	
	/**
	 * Attaches a chat socket to the user's existing pooled connection and answers with the
	 * conversations to open, either all unread ones or the single one named by the parameters.
	 */
	private void HandleConversationConnect() {
		// validate the user code and other parameters ,
		// and make it online , not just logon
		Map<String, List<String>> params = m_socketSession.getRequestParameterMap();
		String dbServer = null;
		String dbName = params.get("company_database_name").get(0);
		String dbType = params.get("dbType").get(0);
		try { 
			m_userId = java.net.URLDecoder.decode(
					params.get("sbo_user_code").get(0),
					"UTF-8");
			dbServer = java.net.URLDecoder.decode(
					params.get("dbserver_name").get(0),
					"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 
		
		// set chat socket session to the user connection
		ServerInfo serInfo = getServerInfo(dbServer, dbType);

		// The chat socket needs a user-list login already registered for the same server, database
		// and user; without one it is closed.
		UserConnection uc = g_socketSessionPool.getUserConnection(serInfo, dbName, m_userId);
		if (uc == null) {
			closeSession(m_socketSession);
			return;
		}
		
		// have a user connection session
		m_userConn = uc;
		// From here on, sendMsg(to, msg) to this user prefers this chat socket over the user-list
		// notice.
		m_userConn.setConn(m_socketSession, m_connType);
		

		// NLP status is reported only when login attached a client that is still connected. On
		// success the client gets NLPConnected "1" and the URL; if baseURL throws, "-1" is
		// reported instead.
		if (m_userConn.getNLPClient() != null 
				&& m_userConn.getNLPClient().isConnected()) {
			
			JsonObjectBuilder nlpStatus = Json.createObjectBuilder();
			try{
				nlpStatus.add("NLPConnected", "1");
				nlpStatus.add("NLPUrl", m_userConn.getNLPClient().baseURL());
			}catch(Exception e ){
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
				nlpStatus.add("NLPConnected", "-1");
				sendMsg(nlpStatus.build().toString());
			}
			sendMsg(nlpStatus.build().toString());
		}
		
		// Missing allMsg defaults to "", so only an explicit "Y" selects the unread list; every
		// other case needs cvsId and isGrp.
		String allMsg = getParamValue(params, "allMsg");
		// handle parameters 
		JsonObjectBuilder resp = Json.createObjectBuilder();
		
		if (allMsg.equals( "Y"))
		{
			JsonArrayBuilder arr = Json.createArrayBuilder();
			// One entry per peer with unread messages, in the same shape as the single private
			// conversation below.
			Set<String> froms = m_userConn.getAllUnreadUsrID();
			for (String from : froms) {
				JsonObjectBuilder cvsEntry = Json.createObjectBuilder();
				JsonObjectBuilder meJson = Json.createObjectBuilder();
				JsonObjectBuilder peerJson = Json.createObjectBuilder();
				
				meJson.add("code", m_userId);
				meJson.add("name", m_userConn.getUserInfo().getUserName());
				peerJson.add("code", from);
				peerJson.add("name", m_userConn.getUserInfo(from).getUserName());
				
				cvsEntry.add("isGrp", 0)
					.add("me", meJson)
					.add("peer", peerJson);
				arr.add(cvsEntry);
			}
			
			Set<String> grpIDs = m_userConn.getAllUnreadGrpID();
			// Group ids are stored as strings and must parse as int; each entry lists the members
			// with their names and the member count.
			for (String grpIDStr : grpIDs) {
				int grpId = Integer.parseInt(grpIDStr);
				
				JsonObjectBuilder cvsEntry = Json.createObjectBuilder();
				JsonArrayBuilder userInfoArr = Json.createArrayBuilder();
				GroupObject grpObj = m_userConn.getGroupById(grpId);
				Set<String> grpUsers = grpObj.getGroupUsers();
				for(String str :grpUsers){
					JsonObjectBuilder memberJson = Json.createObjectBuilder();
					memberJson.add("code", str);
					memberJson.add("name", m_userConn.getUserInfo(str).getUserName());
					userInfoArr.add(memberJson);
				}
				cvsEntry.add("users", userInfoArr);
				cvsEntry.add("usrCnt", grpUsers.size());
				cvsEntry.add("isGrp", 1);
				cvsEntry.add("grpId", grpObj.getGroupId())
				.add("grpName", grpObj.getGroupName());
				
				arr.add(cvsEntry);
			}
			
			resp.add("addCvs", arr);
		} 
		else 
		{
			// The URL-decoded cvsId is a numeric group id when isGrp is positive, and a user code
			// otherwise.
			String selId = getParamValue(params, "cvsId");
			try {
				selId = URLDecoder.decode(selId, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// isGrp must be present and numeric: the default "" would make parseInt throw. Any
			// positive value selects a group.
			int isGrp = Integer.parseInt(getParamValue(params, "isGrp"));
			if( isGrp >0){
				// at default , the response will be same as the reply from 
				// the selection of one chat conversation from user list
				int grpId = Integer.parseInt(selId);
				
				JsonArrayBuilder arr = Json.createArrayBuilder();
				JsonObjectBuilder cvsEntry = Json.createObjectBuilder();
				JsonArrayBuilder userInfoArr = Json.createArrayBuilder();
				GroupObject grpObj = m_userConn.getGroupById(grpId);
				Set<String> grpUsers = grpObj.getGroupUsers();
				for(String str :grpUsers){
					JsonObjectBuilder memberJson = Json.createObjectBuilder();
					memberJson.add("code", str);
					memberJson.add("name", m_userConn.getUserInfo(str).getUserName());
					userInfoArr.add(memberJson);
				}
				cvsEntry.add("users", userInfoArr);
				cvsEntry.add("usrCnt", grpUsers.size());
				cvsEntry.add("isGrp", 1);
				cvsEntry.add("grpId", grpObj.getGroupId())
					.add("grpName", grpObj.getGroupName());
				arr.add(cvsEntry);
				resp.add("addCvs", arr);
			}
			else {
				// the response format will be same as reply from the response 
				// of selection of one user from user list
				JsonArrayBuilder arr = Json.createArrayBuilder();
				JsonObjectBuilder cvsEntry = Json.createObjectBuilder();
				JsonObjectBuilder meJson = Json.createObjectBuilder();
				JsonObjectBuilder peerJson = Json.createObjectBuilder();
				
				meJson.add("code", m_userId);
				meJson.add("name", m_userConn.getUserInfo().getUserName());
				peerJson.add("code", selId);
				// A user code unknown to the company can give a null name, which is sent as "".
				String peerName = m_userConn.getUserInfo(selId).getUserName();
				// a null value cannot be added to a JSON object
				peerJson.add("name", peerName == null?"":peerName);
				
				cvsEntry.add("isGrp", 0)
					.add("me", meJson)
					.add("peer", peerJson);
				arr.add(cvsEntry);
				resp.add("addCvs", arr);
			}

		}
		
		// The reply {"addCvs":[...]} goes only to this chat socket.
		sendMsg(resp.build().toString());
	}
	
	/**
	 * Exact, case-sensitive comparison; dbType must not be null.
	 */
	private boolean isHana(String dbType){
		if(dbType.equals("HANADB"))
			return true;
		else
			return false;
	}

	/**
	 * Scans the SLD database instances and returns the first one whose server name and database
	 * type both equal the arguments, ignoring case. A failed lookup throws a RuntimeException with
	 * the requested name and the list of known names.
	 */
	private ServerInfo getServerInfo(String dbServer, String dbType) throws RuntimeException{
		ServerInfo server = null;
		try {
			List<ServerInfo> serverList = SLDClientCreator.sldClient().getDatabaseInstances();
			String serverListStr = null;
			for (Iterator iterator = serverList.iterator(); iterator.hasNext();) {
				ServerInfo info = (ServerInfo) iterator.next();
				// Builds "A, B, " for instances A and B; the thrown message then trims the
				// trailing ", " to give "A, B".
				serverListStr = (serverListStr == null ? "" : serverListStr) + info.getServerName() + ", ";
				if (info.getServerName().equalsIgnoreCase(dbServer)
						&& info.getDbType().equalsIgnoreCase(dbType)) {
					server = info;
					break;
				}
			}
			if(server == null)
				throw new RuntimeException(
							"Cannot find the DB server in SLD DB list.\n\t" +
							"DB server from Live Collaboration: " + dbServer + "\n\t" +
							"DB server list from SLD: " + serverListStr.substring(0, serverListStr.length()-2));
		} catch (RuntimeException e) {
			throw e;
		}
		
		return server;
	}

	private boolean testHana(){
		Connection conn;
		try {
			Class.forName("com.sap.db.jdbc.Driver");
			DriverManager.setLoginTimeout(1000);
			conn=null;
			String uri;
			uri = String.format("jdbc:sap://203.0.113.10:30015;");
			conn = DriverManager.getConnection(uri,"SYSTEM","<password>");
	        Statement stmt = conn.createStatement();
	        stmt.execute("SET SCHEMA \"LBUS1\"");
	        stmt.execute("insert into \"IMPLG\" values(1,'asdf','fwe','asdf','qwerwa','2016-03-21')");
	        return true;
		} catch (Exception e) {
			return false;
		}
	}

	public Session getSession() {
		return m_socketSession;
	}

	public String getParamValue(Map<String, List<String>> params,
			String paraName) {
		return getParamValue(params, paraName, "");
	}

	/**
	 * Only the first value of a repeated parameter is used; a key that is absent yields defVal.
	 */
	public String getParamValue(Map<String, List<String>> params,
			String paraName, String defVal) {

		String value = defVal;
		if (params.containsKey(paraName))
			value = params.get(paraName).get(0);
		return value;

	}

	///////////////////////////////////////////////////////////////////////////
	// Handling Messages 
	///////////////////////////////////////////////////////////////////////////
	
	public void HandleUserListMessage(String message) {
		// Handles "addCvs", "getUnreadMsg" and "delGrp" from a user-list socket; any other action
		// is ignored. A missing "ac" makes getString throw.
		JsonObject json = jsonFromString(message);
		
		try {
			String ac = json.getString("ac");
			JsonObjectBuilder resp = Json.createObjectBuilder();
			if (ac.equals("addCvs")) {
				// The conversation is given as {"isGrp":int,"id":string}; for groups, id holds the
				// numeric group id as a string.
				JsonObject cvs = json.getJsonObject("cvs");
				int isGrp = cvs.getInt("isGrp"); 
				if (isGrp == 1) {
					int grpId = Integer.parseInt(cvs.getString("id")); 
					JsonArrayBuilder arr = Json.createArrayBuilder();
					JsonObjectBuilder cvsEntry = Json.createObjectBuilder();
					JsonArrayBuilder userInfoArr = Json.createArrayBuilder();
					GroupObject grpObj = m_userConn.getGroupById(grpId);
					Set<String> grpUsers = grpObj.getGroupUsers();
					for(String str :grpUsers){
						JsonObjectBuilder memberJson = Json.createObjectBuilder();
						memberJson.add("code", str);
						memberJson.add("name", m_userConn.getUserInfo(str).getUserName());
						userInfoArr.add(memberJson);
					}
					cvsEntry.add("users", userInfoArr);
					cvsEntry.add("usrCnt", grpUsers.size());
					cvsEntry.add("isGrp", 1);
					// fromUl 1 tells the chat client that the request came from the user list.
					cvsEntry.add("grpId", grpObj.getGroupId())
					.add("grpName", grpObj.getGroupName())
					.add("fromUl", 1);
					arr.add(cvsEntry);
					resp.add("addCvs", arr);
				}
				else{
					String userCode = cvs.getString("id");
					JsonArrayBuilder arr = Json.createArrayBuilder();
					JsonObjectBuilder cvsEntry = Json.createObjectBuilder();
					JsonObjectBuilder meJson = Json.createObjectBuilder();
					JsonObjectBuilder peerJson = Json.createObjectBuilder();
					
					meJson.add("code", m_userId);
					meJson.add("name", m_userConn.getUserInfo().getUserName());
					peerJson.add("code", userCode);
					peerJson.add("name", m_userConn.getUserInfo(userCode).getUserName());
					
					cvsEntry.add("isGrp", 0)
						.add("me", meJson)
						.add("peer", peerJson)
						.add("fromUl", 1);
					arr.add(cvsEntry);
					resp.add("addCvs", arr);
				}
				
				// The new conversation goes to this user's chat socket, not back to the user list;
				// it is dropped when no chat socket is open.
				Session chatSession = m_userConn.getConn(ConnectionType.chat);
				if(chatSession != null)
					chatSession.getBasicRemote().sendText(resp.build().toString());
			}
			else if (ac.equals("getUnreadMsg")) {
				// The reply is {"newMsg":<count>} on this user-list socket.
				int cnt = m_userConn.getUnreadMsgCount();
				resp.add("newMsg", cnt);
				sendMsg(resp.build().toString());
			}
			else if (ac.equals("delGrp")) {
				JsonObject cvs = json.getJsonObject("cvs");
				int grpId = Integer.parseInt( cvs.getString("id"));
				// Only when quiteGroup returns true does the user get {"removeGroup":id} and the
				// group is processed further; on false nothing is sent.
				boolean ret = m_userConn.quiteGroup(grpId);
				if (ret == true) {
					resp.add("removeGroup", grpId);
					sendMsg(resp.build().toString());
					
					// When the group from getGroupById has no members, it is removed. Otherwise
					// the remaining members get the refreshed group, and this user's chat socket
					// is told to close the group conversation.
					GroupObject grpObj = m_userConn.getGroupById(grpId);
					Set<String> groupUsers = grpObj.getGroupUsers();
					if (groupUsers.isEmpty())
						grpObj.removeGroup(grpId);
					else {
						clientUpdateGrp(grpObj);
						
						JsonObjectBuilder resp2 = Json.createObjectBuilder();
						resp2.add("closeGrpCvs", grpObj.getGroupId());
						sendMsg(m_userId, resp2.build().toString(), ConnectionType.chat);
					}
				}
			}
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Pushes a group's current state to every member in two forms: the user list gets the id, name
	 * and count, and the chat gets the id, name and the member list with names.
	 */
	private void clientUpdateGrp(GroupObject grpObj){
		JsonObjectBuilder resp1 = Json.createObjectBuilder();
		JsonObjectBuilder listGrpJson = Json.createObjectBuilder();
		
		Set<String> groupUsers = grpObj.getGroupUsers();  
		
		listGrpJson.add("grpId", grpObj.getGroupId())
		.add("grpName", grpObj.getGroupName())
		.add("usrCount",groupUsers.size());
		resp1.add("updateGrp", listGrpJson);
		// Members not in the pool, or without a socket of that type, are skipped silently by this
		// overload.
		sendMsg(groupUsers, resp1.build().toString(), ConnectionType.userList);
		
		JsonObjectBuilder resp2 = Json.createObjectBuilder();
		JsonObjectBuilder chatGrpJson = Json.createObjectBuilder();
		JsonArrayBuilder userInfoArr = Json.createArrayBuilder();		
		
		for(String str :groupUsers){
			JsonObjectBuilder memberJson = Json.createObjectBuilder();
			memberJson.add("code", str);
			memberJson.add("name", m_userConn.getUserInfo(str).getUserName());
			userInfoArr.add(memberJson);
		}
		
		chatGrpJson.add("grpId", grpObj.getGroupId())
			.add("grpName", grpObj.getGroupName())
			.add("users",userInfoArr);
		resp2.add("updateGrp", chatGrpJson);		
		// The same member set receives the chat form, so each chat shows the same membership as
		// its list.
		sendMsg(groupUsers, resp2.build().toString(), ConnectionType.chat);
	}
	
	/**
	 * Dispatches a chat-socket request on "ac"; unknown actions are ignored, and a missing "ac"
	 * makes getString throw.
	 */
	public void HandleChatMessage(String message) {
		JsonObject json = jsonFromString(message);
		String action = json.getString("ac");

		JsonObjectBuilder resp = Json.createObjectBuilder();
		if (action.equals( "sendMsg"))
			handleSendMsg(json);
		else if (action.equals( "addGrp"))
			handleAddGroup(json);
		else if (action.equals( "addGrpUsr"))		
			handleAddGroupUser(json);
		else if (action.equals( "addUser"))
			json.getInt("grpId");
		else if (action.equals( "loadGrp"))
			handleLoadGroup(json);
		else if (action.equals( "qryBo"))
		{
			// The reply {"instLst":[...]} goes through sendMsg(to, msg), so it lands on this
			// user's chat socket, or as a notice on the user list when no chat socket is
			// registered.
			int key = json.getInt("key");
			JsonArrayBuilder docArr = m_userConn.getBoInst(key);
			resp.add("instLst", docArr);
			sendMsg(m_userId, resp.build().toString());
		}
		else if (action.equals( "pullMsg"))
			handlePullMsg(json);
		else if (action.equals("qryUser"))
			handleQueryUsers(json);
		else if (action.equals("delHis"))
			handleDeleteHistory(json);
		else if (action.equals("slvtime"))
			handleSaveLastLeaveTime(json);
		else if (action.equals("rateAnswer"))
			handleRateAnswer(json);
		else if (action.equals("getSuggestionList"))
			handleSuggestionList(json);
		else if (action.equals("showActionResult")){
			// "success" must be a JSON boolean; getBoolean throws for any other type or when it is
			// absent.
			boolean result = json.getBoolean("success");
			handleActionResult(result);
		}
	}

	/**
	 * Turns an action outcome into a robot message: the fixed text is wrapped by
	 * makeRobotErrorMsg, encoded as UTF-8, converted to BASE64, saved as sent from Robot to this
	 * user, and pushed to this user.
	 */
	private void handleActionResult(boolean result) {
		String message = null;
		try {
			if(result)
				message = "action executed.";
			else
				message = "action execute failed.";
			message = BASE64Util.convertToBASE64(IMCCClient.makeRobotErrorMsg(message).getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		m_userConn.saveMsg(ROBOT_ID, m_userId, message);
		sendMsgFromRobot(m_userId, message);
	}

	/**
	 * Loads suggestions for this user from the company database and replies
	 * {"suggestionList":[{"label","weight"}...]}.
	 */
	private void handleSuggestionList(JsonObject param) {
		QuestionSuggestionObject qsgObj = new QuestionSuggestionObject(
				m_userConn.getServerInfo(), 
				m_userConn.getDbName(), m_userConn.getDbType());
		
		Vector<QuestionSuggestionBean> sgtList = qsgObj.GetSuggestionList(m_userId);
		JsonArrayBuilder arr = Json.createArrayBuilder();
		for (QuestionSuggestionBean suggestion: sgtList) {
			JsonObjectBuilder suggestionJson = Json.createObjectBuilder();
			suggestionJson.add("label",suggestion.getContent());
			suggestionJson.add("weight",suggestion.getWeight());
			arr.add(suggestionJson);
		}
		JsonObjectBuilder resp = Json.createObjectBuilder();
		resp.add("suggestionList", arr);
		sendMsg(m_userId,resp.build().toString());
	}

	/**
	 * Private when isGrp <= 0, with "to" a user code; group when isGrp > 0, with "to" a group id
	 * as a string.
	 */
	private void handleSendMsg(JsonObject param) {

		JsonObjectBuilder resp = Json.createObjectBuilder();
		String msg = param.getString("msg");
		int isGrp = param.getInt("isGrp");
		if (isGrp <= 0) {
			String to = param.getString("to");
			// The message is saved before any delivery, so it stays in the history even if the
			// recipient is offline.
			m_userConn.saveMsg(m_userId, to, msg);
			
			JsonObjectBuilder msgJson = Json.createObjectBuilder();
			msgJson.add("from", m_userId);
			msgJson.add("fromName", m_userConn.getUserInfo().getUserName());
			msgJson.add("to", to);
			msgJson.add("msg", msg);
			msgJson.add("isGrp", 0);
			msgJson.add("time", getTimeString());
			resp.add("newMsg", msgJson);

			String msgStr = resp.build().toString();
			
			// The sender also gets the message, on their chat socket or as a user-list notice.
			sendMsg(m_userId, msgStr);
			// With a start value of 2 and the loop condition > -1, up to three requests are sent.
			// A first "retry" error reconnects and drops the count to 1, a second drops it to 0,
			// and a third ends the loop with the no-answer text.
			int retryCount = 2;
			String response = null;
			if(isTalkingToRobot(to)){
				while(retryCount > -1){
					// Robot messages arrive as BASE64 and are decoded before they are sent to the
					// NLP client.
					response = m_userConn.getNLPClient().sendRequest(BASE64Util.convertFromBASE64(msg));
					// A null reply ends the loop at once with a fixed error text.
					if(response == null){
						response = IMCCClient.makeRobotErrorMsg("The answer is null.");
						break;
					}
					JsonObject json = jsonFromString(response);
					int statusVal = json.getInt("status");
					// Only status -1 counts as failure. Any other status keeps the reply as it is;
					// an error other than "retry" ends the loop with the no-answer text.
					if(statusVal == -1){
						String errorMsg = json.getString("errorMsg");
						response = IMCCClient.makeRobotErrorMsg("There is no answer to your question.");
						if(errorMsg.equals("retry")){
							if(retryCount>0){
								try {
									m_userConn.getNLPClient().disconnect();
									m_userConn.getNLPClient().logonBySSO(m_userConn.getServerInfo().getServerName(), 
											m_userConn.getDbName(), 
											m_userId);
								} catch (Exception e) {
									Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
								}
								retryCount--;
								continue;
							}else{
								break;	
							}
						}else{
							break;
						}
					}else{
						break;
					}
				}
				String message = "";
				try {
					message = BASE64Util.convertToBASE64(response.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The robot's reply is BASE64-encoded as UTF-8, like client messages, and saved
				// with the robot as sender and this user as recipient.
				m_userConn.saveMsg(to, m_userId, message);
				sendMsgFromRobot(m_userId, message);
			}else{
				// The same JSON the sender saw goes to the peer. It is dropped when the peer is
				// not in the pool, and becomes {"newMsg":1} on the user list when the peer has no
				// chat socket.
				sendMsg(to, msgStr);
			}
		} else {
			// group chat: 
			int groupId = Integer.parseInt(param.getString("to"));
			// The group is looked up from the database, and the text is saved and sent as a
			// regular message, not as a note.
			sendMsgToGroup(groupId, msg, false);
		}
	}
	
	/**
	 * Builds a private "newMsg" with Robot as sender and the current time, and delivers it like
	 * any private message.
	 */
	private void sendMsgFromRobot(String to, String msg){
		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonObjectBuilder msgJson = Json.createObjectBuilder();
		msgJson.add("from", ROBOT_ID);
		msgJson.add("fromName", ROBOT_NAME);
		msgJson.add("to", to);
		msgJson.add("msg", msg);
		msgJson.add("isGrp", 0);
		msgJson.add("time", getTimeString());
		resp.add("newMsg", msgJson);

		String msgStr = resp.build().toString();
		
		sendMsg(to, msgStr);
	}
	
	/**
	 * Case-insensitive, so "robot" also reaches the NLP client.
	 */
	private boolean isTalkingToRobot(String userId) {
		
		return userId.equalsIgnoreCase(ROBOT_ID) ? true : false;
	}

	/**
	 * Loads the group by id from the database; an unknown id means nothing is saved or sent.
	 */
	private void sendMsgToGroup(int grpId, String msg, boolean isNote) {
		GroupObject grpObj = new GroupObject(m_userConn.getServerInfo(), 
				m_userConn.getDbName(), m_userConn.getDbType());
		// getById returns false when the group cannot be loaded.
		if (!grpObj.getById(grpId))
			return;

		sendMsgToGroup(grpObj, msg, isNote);
	}

	/**
	 * Notes are saved through saveNotify and flagged "isNote":"Y"; regular messages are saved as
	 * group messages. Both carry this user as sender.
	 */
	private void sendMsgToGroup(GroupObject grpObj, String msg, boolean isNote) {
		
		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonObjectBuilder msgJson = Json.createObjectBuilder();
		// for note message
		if (isNote == true) {
			msgJson.add("isNote", "Y");
			
			// save the note message to db 
			m_userConn.saveNotify(grpObj.getGroupId(), msg);
		}
		else if (isNote == false) {
			m_userConn.saveMsg(m_userId, grpObj.getGroupId(), msg);
		}

		// The member set loaded with the group decides who gets the message.
		Set<String> groupUsers = grpObj.getGroupUsers();
		msgJson.add("from", m_userId);
		msgJson.add("fromName", m_userConn.getUserInfo().getUserName());
		msgJson.add("to", grpObj.getGroupId());
		msgJson.add("msg", msg);
		msgJson.add("isGrp", 1);
		msgJson.add("time", getTimeString());
		resp.add("newMsg", msgJson);

		String msgStr = resp.build().toString();
		
		// Only members currently in the pool receive it, and the sender gets an echo when they are
		// a member.
		Set<String> onlineUsers = g_socketSessionPool.getAllOnlineUsers(m_userConn.getServerInfo(), 
						m_userConn.getDbName());
		
		// Each online member gets it on their chat socket, or as a user-list notice when they have
		// no chat socket.
		for (String user : groupUsers) {
			if (onlineUsers.contains(user))
				sendMsg(user, msgStr);
		}
	}

	/**
	 * Returns one page of history as {"msgs":[...]}. isGrp 0 reads the private log with "to"; any
	 * other value reads the group log with "grpId". endLine and endTime are passed on unchanged.
	 */
	private void handlePullMsg(JsonObject param) {
		
		int isGrp = param.getInt("isGrp");
		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonArrayBuilder arr = Json.createArrayBuilder();
		
		if (isGrp == 0) {
			String to = param.getString("to");
			// Private log times include the date, such as a date followed by "02:05 PM", unlike
			// live messages, which carry only the time.
			Vector<PrivateMsgLogBean> pLog = 
					m_userConn.PullMessage(to, param.getInt("endLine"), param.getString("endTime"));
			
			for(PrivateMsgLogBean log : pLog) {
				JsonObjectBuilder msgJson = Json.createObjectBuilder();
				String code = log.getFrom();
				msgJson.add("isGrp", 0)
					.add("from", code)
					.add("to", log.getTo())
					.add("msg", log.getMsg())
					.add("time", getTimeString(log.getDate()))
					.add("msgId", log.getId())
					.add("userName",m_userConn.getUserInfo(code).getUserName());
				arr.add(msgJson);
			}
			resp.add("msgs", arr);
		}
		else {
			int grpId = param.getInt("grpId");
			Vector<GroupMessageLogBean> gLog = 
					m_userConn.PullMessage(grpId, param.getInt("endLine"), param.getString("endTime"));
			for(GroupMessageLogBean log : gLog) {
				
				JsonObjectBuilder msgJson = Json.createObjectBuilder();
				String code = log.getFrom();
				msgJson.add("isGrp", 1)
					.add("from", code)
					.add("to", log.getGrpId())
					.add("msg", log.getMsg())
					.add("time", getTimeString(log.getTime()))
					.add("msgId", log.getId())
					.add("userName",m_userConn.getUserInfo(code).getUserName())
					.add("isNote", log.getIsNotification()?1:0);
				arr.add(msgJson);
			}
			resp.add("msgs", arr);
		}
		sendMsg(resp.build().toString());
	}
	
	/**
	 * Replies with every company user and their online status, read from the pool at call time.
	 */
	private void handleQueryUsers(JsonObject param) {
		JsonObjectBuilder resp = Json.createObjectBuilder();
	
		Vector<UserInfo> users = new Vector<UserInfo>();
		m_userConn.getAllCompUsers(users);
		
		Set<String> onlineUsers = g_socketSessionPool.getAllOnlineUsers(m_userConn.getServerInfo(), 
							m_userConn.getDbName());
	
		JsonArrayBuilder usersArry = Json.createArrayBuilder();
		for(UserInfo user : users) {
			JsonObjectBuilder userJson = Json.createObjectBuilder();
			
			// This reply uses the keys "id" and "userName", not the "code" and "name" of the login
			// reply; the robot is not listed here.
			userJson.add("id", user.getUserCode());
			userJson.add("userName", user.getUserName() == null?"":user.getUserName());
			userJson.add("status", 
					onlineUsers.contains(user.getUserCode())?1:0);
			usersArry.add(userJson);
		}
		resp.add("users", usersArry);
		sendMsg(resp.build().toString());
	}
	
	/**
	 * Deletes the stored history for a peer or group id and reports the result as
	 * {"delHis":{"ret":bool}}.
	 */
	private void handleDeleteHistory(JsonObject param) {
		JsonObjectBuilder resp = Json.createObjectBuilder();
		
		String id = param.getString("id");
		// Here isGrp arrives as a string and is parsed; other handlers read it as a JSON number.
		int isGrp = Integer.parseInt(param.getString("isGrp"));
		boolean ret = m_userConn.deleteHistoryMessage(id, isGrp); 
	
		JsonObjectBuilder delHisJson = Json.createObjectBuilder();
		delHisJson.add("ret", ret);
		resp.add("delHis", delHisJson);
		sendMsg(resp.build().toString());
		
	}

	/**
	 * Creates a group from "name" and a "users" array of user codes; the members should include
	 * the creator, because the final reply goes only to the listed users.
	 */
	private void handleAddGroup(JsonObject param) {
		
		JsonArray grpUsers = param.getJsonArray("users");
		String[] userArr = new String[grpUsers.size()];
		for(int i = 0;i<grpUsers.size();i++){
			userArr[i] = grpUsers.getString(i);
		}
		
		GroupObject newGrp = new GroupObject(m_userConn.getServerInfo(), 
				m_userConn.getDbName(), m_userConn.getDbType());
		newGrp.setName(param.getString("name"));
		
		newGrp.setUsers(userArr);
		
		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonObjectBuilder cvsEntry = Json.createObjectBuilder();
		JsonArrayBuilder arr = Json.createArrayBuilder();
		JsonArrayBuilder userInfoArr = Json.createArrayBuilder();
		// add() persists the group; on failure each listed user gets
		// {"addCvs":[{"isGrp":1,"result":0}]}.
		if (newGrp.add()) {
			cvsEntry.add("result", 1);
			for(String str :userArr){
				JsonObjectBuilder memberJson = Json.createObjectBuilder();
				memberJson.add("code", str);
				memberJson.add("name", m_userConn.getUserInfo(str).getUserName());
				userInfoArr.add(memberJson);
			}
			cvsEntry.add("users", userInfoArr);
			cvsEntry.add("usrCnt", newGrp.getGroupUsers().size());
			cvsEntry.add("isGrp", 1);
			cvsEntry.add("grpId", newGrp.getGroupId())
			.add("grpName", newGrp.getGroupName());
			arr.add(cvsEntry);
			resp.add("addCvs", arr);
			
			// get notify message
			String note = param.getString("msg");

			// if succ , then send the new group to the user lists of all the group users 
			if (m_userConn.saveNotify(newGrp.getGroupId(), note)) 
			{
				// Members' user lists learn about the new group only after the creation note from
				// "msg" is saved.
				JsonObjectBuilder resp1 = Json.createObjectBuilder();
				JsonArrayBuilder grpArry = Json.createArrayBuilder();
				
				JsonObjectBuilder grpJson = Json.createObjectBuilder();
				grpJson.add("grpId", newGrp.getGroupId())
					.add("grpName", newGrp.getGroupName())
					.add("usrCount", newGrp.getGroupUsers().size());
				grpArry.add(grpJson);
				resp1.add("groups", grpArry);
				sendMsg(newGrp.getGroupUsers(), resp1.build().toString(), ConnectionType.userList);
			}
		}
		else{
			cvsEntry.add("isGrp", 1);
			cvsEntry.add("result", 0);
			arr.add(cvsEntry);
			resp.add("addCvs", arr);
		}
		// Building a set drops duplicate codes, so each listed user gets one copy of the reply, on
		// their chat socket or as a notice.
		Set<String> users = new HashSet<String>(Arrays.asList(userArr));
		sendMsg(users,resp.build().toString());
	}
	
	/**
	 * Adds the codes in "users" to an existing group. On success every member gets the refreshed
	 * group, and the note in "msg" is sent to the group as a notification.
	 */
	private void handleAddGroupUser(JsonObject param) {
		int grpId = param.getInt("grpId");
		JsonArray grpUsers = param.getJsonArray("users");
		
		GroupObject grpObj = new GroupObject(m_userConn.getServerInfo(), 
				m_userConn.getDbName(), m_userConn.getDbType());

		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonObjectBuilder addGrpUsrJson = Json.createObjectBuilder();
		Set<String> users = new HashSet<String>();
		// A group that cannot be loaded leads straight to a result-0 reply.
		if (grpObj.getById(grpId) == true) {
			for(int i = 0;i<grpUsers.size();i++){
				users.add(grpUsers.getString(i));
			}
			// The codes are collected in a set first, so duplicates in the request are added once.
			boolean ret = grpObj.addGroupUser(users);
			if (ret) {
				JsonArrayBuilder userInfoArr = Json.createArrayBuilder();
				for(String str :users){
					JsonObjectBuilder memberJson = Json.createObjectBuilder();
					memberJson.add("code", str);
					memberJson.add("name", m_userConn.getUserInfo(str).getUserName());
					userInfoArr.add(memberJson);
				}
				
				addGrpUsrJson.add("result", 1)
					.add("users",userInfoArr);

				
				// get notify message
				String note = param.getString("msg");
				
				// update the client group list and chat conversation's users 				
				clientUpdateGrp(grpObj);
				
				sendMsgToGroup(grpObj, note, true);
			}
			else
				resp.add("result", 0);
			
			resp.add("addGrpUsr", addGrpUsrJson);
		}
		else {// fail to load group 
			resp.add("result", 0);
			resp.add("addGrpUsr", addGrpUsrJson);
		}
		// The outcome goes only to the requesting chat socket, under "addGrpUsr".
		sendMsg(resp.build().toString());
	}
	
	
	/**
	 * Replies {"loadGrp":{...}} with result 1 and the id, name, count and named members, or result
	 * 0 when the group cannot be loaded.
	 */
	private void handleLoadGroup(JsonObject param) {
		int grpId = param.getInt("grpId");

		GroupObject grpObj = new GroupObject(m_userConn.getServerInfo(), 
				m_userConn.getDbName(), m_userConn.getDbType());

		
		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonObjectBuilder grpJson = Json.createObjectBuilder();
		if (grpObj.getById(grpId)) {
			grpJson.add("result", 1);
			JsonArrayBuilder userInfoArr = Json.createArrayBuilder();
			for(String str :grpObj.getGroupUsers()){
				JsonObjectBuilder memberJson = Json.createObjectBuilder();
				memberJson.add("code", str);
				memberJson.add("name", m_userConn.getUserInfo(str).getUserName());
				userInfoArr.add(memberJson);
			}
			grpJson.add("users", userInfoArr);
			grpJson.add("usrCnt", grpObj.getGroupUsers().size());
			grpJson.add("isGrp", 1);
			grpJson.add("grpId", grpId)
			.add("grpName", grpObj.getGroupName());
			resp.add("loadGrp", grpJson);
		}
		else {
			grpJson.add("result", 0);
			resp.add("loadGrp", grpJson);
		}
		sendMsg(resp.build().toString());
	}

	/**
	 * Saves a last-leave time for each conversation in "cvs": a peer code when isGrp is 0, and an
	 * int grpId otherwise.
	 */
	private void handleSaveLastLeaveTime(JsonObject param) {
		JsonArray cvs = param.getJsonArray("cvs");
		String peer = "";
		// One timestamp is shared by every entry in the batch.
		Date time = new Date();
		for(int i = 0;i<cvs.size();i++){
			JsonObject obj = cvs.getJsonObject(i);
			int isGrp = obj.getInt("isGrp");
			if(isGrp == 0){
				peer = obj.getString("peer");
				m_userConn.saveLastLeaveTime(peer,time);
			}
			else{
				int grpId = obj.getInt("grpId");
				m_userConn.saveLastLeaveTime(grpId,time);
			}
				
		}
	}

	/**
	 * Forwards a rating of a robot answer to the NLP client and shows a display message with the
	 * outcome; it needs the NLP client that login attached.
	 */
	private void handleRateAnswer(JsonObject param) {
		String sessionId = param.getString("sessionId");
		String requestId = param.getString("requestId");
		String rate = param.getString("rate");
		String comment = param.getString("comment");
		String question = param.getString("question");
		int httpCode =  m_userConn.getNLPClient().sendFeedback(sessionId,requestId,rate,comment,question);
		// Any HTTP code below 300 counts as success. The two calls differ only in index and level,
		// "S" or "E", which match MSG_SUCCESS and MSG_ERROR.
		if(httpCode<300){
			sendB1Message("242000556","28","S");
		}else{
			sendB1Message("242000556","29","E");
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Handle Send Message To Client
	///////////////////////////////////////////////////////////////////////////
	
	private UserConnection getUserConnection(String userCode){

		// Lookups are scoped to this connection's server and database, so messages never cross
		// companies; m_userConn must be set, which onClose checks first.
		return g_socketSessionPool.getUserConnection(m_userConn.getServerInfo(), 
				m_userConn.getDbName(), userCode);
	}
	
	/**
	 * Sent straight to this socket. displayMessage holds the inner object already serialized, so
	 * the client receives it as a JSON string, not as a nested object.
	 */
	public void sendB1Message(String stringList,String index,String level){
		JsonObjectBuilder resp = Json.createObjectBuilder();
		JsonObjectBuilder displayJson = Json.createObjectBuilder();
		displayJson.add("stringlist",stringList);
		displayJson.add("index",index);
		displayJson.add("level",level);
		// For example, {"displayMessage":"{\"stringlist\":...,\"index\":\"28\",\"level\":\"S\"}"}.
		resp.add("displayMessage", displayJson.build().toString());
		try {
			m_socketSession.getBasicRemote().sendText(resp.build().toString());
			
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Writes only to this connection's socket; I/O failures are logged and not rethrown.
	 */
	public void sendMsg(String msg) {
		try {
			m_socketSession.getBasicRemote().sendText(msg);
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Each recipient goes through sendMsg(String, String): chat socket first, else a user-list
	 * notice, and silently nothing when not in the pool.
	 */
	public void sendMsg(Set<String> to, String msg) {
		
		for(String user : to) {
			sendMsg(user, msg);
		}
	}
	
	/**
	 * Unlike the other overloads, this one checks neither the pool entry nor the socket for null;
	 * broadcast passes it only codes from the online set.
	 */
	private void sendMsg(String from, Set<String> to, String msg, ConnectionType connType) {
		for(String user : to) {
			try {
				// An I/O failure for one user is logged and the loop goes on with the rest.
				getUserConnection(user).getConn(connType).getBasicRemote().sendText(msg);
			} catch (IOException e) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
			}
		}
	}

	/**
	 * There are three outcomes: not in the pool means dropped, a chat socket gets the full
	 * message, and otherwise the user-list socket gets {"newMsg":1} in place of the content.
	 */
	public void sendMsg(String to, String msg){
		// behavior for the offline (but logined) user 
		try {
			// lookup the connection 
			// if no reply , just return 
			UserConnection uc = getUserConnection(to);
			// A user who is not logged in gets nothing, and nothing is queued here; the message
			// only survives through what callers saved first.
			if ( uc == null)
				return ;
			
			Session chatSession = uc.getConn(ConnectionType.chat);
			if(chatSession != null)
				chatSession.getBasicRemote().sendText(msg);
			else{
				// The notice has no content, so the client must fetch the message from history.
				JsonObjectBuilder resp = Json.createObjectBuilder();
				resp.add("newMsg", 1);
				uc.getConn(ConnectionType.userList).getBasicRemote().sendText(resp.build().toString());
			}
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Sends only on the named socket type; a user who is not registered, or has no such socket, is
	 * skipped without error.
	 */
	public void sendMsg(String to, String msg, ConnectionType connType) {
		
		try {
			UserConnection uc = getUserConnection(to);
			if (uc == null)
				return;
			
			Session session = uc.getConn(connType);
			if (session != null)
				session.getBasicRemote().sendText(msg);
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}	
	}
	
	/**
	 * Fans out through the typed overload, so missing users or sockets are skipped one by one.
	 */
	public void sendMsg(Set<String> to, String msg, ConnectionType connType) {
		
		for(String user : to) {
			sendMsg(user, msg, connType);
		}
	}

	/**
	 * Text that is not a single JSON object makes readObject throw; the exception propagates out
	 * of onMessage.
	 */
	private JsonObject jsonFromString(String jsonObjectStr) {

		JsonReader jsonReader = Json.createReader(new StringReader(jsonObjectStr));
		// The reader is closed once the object is read; the JsonObject returned stays usable.
		JsonObject object = jsonReader.readObject();
		jsonReader.close();
		return object;
	}

	/**
	 * Close failures are logged, not thrown, so callers go on with their return path.
	 */
	private void closeSession(Session session) {

		try {
			session.close();
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Returns the current time of day: hh is a 12-hour field, and the suffix comes from
	 * HOUR_OF_DAY, so 14:05 gives "02:05 PM" and 00:30 gives "12:30 AM".
	 */
	private String getTimeString() {
		String str = "";
		
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		
		// A new formatter is made on each call, so the method can be called from several sessions
		// at once.
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm");
		str = formatter.format(c.getTime());
		
		if (hour < 12)
			str += " AM";
		else
			str += " PM";
		
		return str;
	}
	
	/**
	 * Same 12-hour format as above, with the date in front, for history entries.
	 */
	private String getTimeString(Date dt) {
		String str = "";
		
		Calendar cd = Calendar.getInstance();
		cd.setTime(dt);
		int hour = cd.get(Calendar.HOUR_OF_DAY);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");
		str = formatter.format(cd.getTime());
		
		if (hour < 12)
			str += " AM";
		else
			str += " PM";
		
		return str;
	}
	
	/**
	 * Does nothing for a socket that never registered a UserConnection. Recipients are every
	 * online user of the same server and database, optionally minus the sender.
	 */
	private void broadcast(String from, String msg, ConnectionType connType, Boolean exceptSelf) {
		
		if (m_userConn == null)
			return;
		
		// Copied so that removing the sender does not change the set returned by the pool.
		Set<String> to = new HashSet<String>();
		to.addAll(g_socketSessionPool.getAllOnlineUsers(m_userConn.getServerInfo(), m_userConn.getDbName()));
			
		if (exceptSelf == true)
			to.remove(from);
		
		sendMsg(from, to, msg, connType);
	}
	
	/**
	 * Reads the EnblLC flag from the first OADM row; only a value equal to "Y", ignoring case,
	 * enables the feature. No row, another value, or an SQLException gives false.
	 */
	private boolean LiveCollaborationEnabled(ServerInfo serverInfo, String dbName, DBType dbType) {
		Connection conn = DBConnection.getDBConnection(
				serverInfo, dbName, dbType).getConnection();
        
		Statement stmt = null;
        try {
			stmt = conn.createStatement();
			ResultSet retSet = stmt.executeQuery("select \"EnblLC\" from \"OADM\"");
			// next() must come first; an empty result returns false without reading the column.
			if (retSet.next() && retSet.getString("EnblLC").equalsIgnoreCase("Y"))
				return true;
			else
				return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Only the statement is closed here, which also closes its result set under JDBC; the
			// connection stays with DBConnection.
			DbUtils.close(stmt);
		}
	}
}
