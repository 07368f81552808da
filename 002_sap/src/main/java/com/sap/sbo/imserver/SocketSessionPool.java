/*
 * Indexes UserConnection objects in a three-level map keyed by server, then database name, then
 * user id, using plain HashMaps. setUserConnection creates missing levels as needed. The lookups
 * return null, false or an empty set when the server or database level is absent.
 */
package com.sap.sbo.imserver;

import com.sap.sbo.sldclient.model.ServerInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SocketSessionPool {
	/**
	 * ServerInfo is a HashMap key, so every lookup depends on its equals and hashCode.
	 */
	private Map<ServerInfo, Map<String, Map<String, UserConnection>>> m_allConnections; 
	
	public SocketSessionPool()
	{
		m_allConnections = 
				new HashMap<ServerInfo, Map<String, Map<String, UserConnection>>>();
	}
	
	/**
	 * Requires both the server and database entries to exist, or get returns null and this throws
	 * NullPointerException; an emptied user map stays in place.
	 */
	public void removeUserConn(ServerInfo serInfo, String dbName, String userCode)
	{
		m_allConnections.get(serInfo).get(dbName).remove(userCode);
	}
	
	public UserConnection getUserConnection(ServerInfo serInfo, String dbName, String userCode)
	{
		UserConnection uc = null;
		if(isExist(serInfo, dbName))
		{
			if(m_allConnections.get(serInfo).get(dbName).containsKey(userCode))
				uc = m_allConnections.get(serInfo).get(dbName).get(userCode);
		}
		
		return uc;
	}
	
	public boolean isUserConnected(ServerInfo serInfo, String dbName, String userCode)
	{
		boolean result = false; 
		if(isExist(serInfo, dbName))
		{
			result = m_allConnections.get(serInfo).get(dbName).containsKey(userCode);
		}
		return result;
	}
	
	/**
	 * Keys come from the connection itself, so a second connection with the same user id on the
	 * same server and database replaces the first.
	 */
	public void setUserConnection(UserConnection userConn)
	{
		ServerInfo serverInfo = userConn.getServerInfo();
		String dbName = userConn.getDbName();
		if(m_allConnections.containsKey(serverInfo))
		{
			if(m_allConnections.get(serverInfo).containsKey(dbName))
			{
				m_allConnections.get(serverInfo).get(dbName).
					put(userConn.getUserId(), userConn);
			}
			else
			{
				Map<String, UserConnection> userMap = new HashMap<String, UserConnection>();
				userMap.put(userConn.getUserId(), userConn);
				m_allConnections.get(serverInfo).put(dbName, userMap);
			}
		}
		else
		{
			Map<String, UserConnection> userMap = new HashMap<String, UserConnection>();
			userMap.put(userConn.getUserId(), userConn);
			Map<String, Map<String, UserConnection>>  dbMap =
					new HashMap<String, Map<String, UserConnection>>();
			dbMap.put(dbName, userMap);
			m_allConnections.put(serverInfo, dbMap);
		}
	}
	
	/**
	 * Returns the live keySet of the user map, so later additions and removals show through it and
	 * removing from it drops the connection. Otherwise it returns a new empty HashSet.
	 */
	public Set<String> getAllOnlineUsers(ServerInfo serInfo, String dbName)
	{
		Set<String> result = new HashSet<String>();
		if(isExist(serInfo, dbName))
		{
			result = m_allConnections.get(serInfo).get(dbName).keySet();
		}
		
		return result;
	}
	
	private boolean isExist(ServerInfo serInfo, String dbName)
	{
		boolean result = false; 
		if(m_allConnections.containsKey(serInfo))
		{
			result = m_allConnections.get(serInfo).containsKey(dbName);
		}
		return result;
	}
}
