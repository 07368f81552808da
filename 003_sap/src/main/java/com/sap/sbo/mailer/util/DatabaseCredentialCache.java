/*
 * Keeps one process-wide map from server name to ServerInfo, and every access locks on the map
 * itself. A lookup first checks the map. On a miss it reloads all database instances from the SLD
 * client and checks again. As a last resort it builds an entry from the given DatabaseSettings.
 * The add methods store an incoming entry only when none exists for that name or the stored one is
 * not equal to it.
 */
package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.sldclient.SLDClientCreator;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum DatabaseCredentialCache {
	ISNTANCE;
	/**
	 * Keys are the exact server name strings, so lookups are case-sensitive.
	 */
	private static final Map<String,ServerInfo> cache =new HashMap<String,ServerInfo>();
	private ServerInfo get(String server){
		synchronized(cache){
			return cache.get(server);
		
		}
		
	}
	
	public ServerInfo get(DatabaseSettings dbs){
		ServerInfo si=get(dbs.getServerName());
		if(si==null){
			refreshFromSLD();
			si=get(dbs.getServerName());
		}
		
			
		if(si==null){
			// The fallback entry is returned but never stored, so each later miss for the same
			// server queries the SLD again.
			si=GetFromDBSettings(dbs);
		}
		
		return si;
	}
	
	private ServerInfo GetFromDBSettings(DatabaseSettings dbs){
		
		ServerInfo si=new ServerInfo();
		si.setDbType(dbs.getDbType());
		si.setId(dbs.getId());
		si.setPassword(dbs.getPassword());
		si.setServerName(dbs.getServerName());
		si.setUserName(dbs.getUserName());
		// The settings carry no TLS data, so an entry built here always has TLS turned off.
		si.setTlsCertificate("");
		si.setTLSEnabled(false);
		si.setStatus(dbs.getStatus());
		si.setVersion(dbs.getVersion());
		return si;
		
		
		
	}
	
	public void clear(){
		synchronized(cache){
			cache.clear();
		}
	}
	
	private void refreshFromSLD(){
		add(SLDClientCreator.sldClient().getDatabaseInstances());
	}
	private void refreshFromSLD(String server){
		add(SLDClientCreator.sldClient().getDatabaseInstanceByName(server));
	}
	
	
	public void add(ServerInfo serverinfo){
		
		List<ServerInfo> serverlist= new ArrayList<ServerInfo>();
		serverlist.add(serverinfo);
		add(serverlist);
	}
	
	public void add(List<ServerInfo> serverinfos){
		synchronized(cache){
			ServerInfo current=null;
			for(ServerInfo si:serverinfos){
				// Null entries in the incoming list are skipped.
				if(si==null){
				
					continue;
				}
			    current=cache.get(si.getServerName());
			    if(current==null||!current.equals(si)){
			    	cache.put(si.getServerName(), si);
			    }
			}
		}
		
	}

}
