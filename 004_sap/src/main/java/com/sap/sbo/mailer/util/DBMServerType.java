package com.sap.sbo.mailer.util;

public enum DBMServerType {

	/**
	 * Type numbers follow declaration order from 0 to 10.
	 */
	NONE ("None", 0), 
	MSSQL ("MSSQL", 1),
	DB2 ("DB2", 2),
	SYBASE ("SYBASE", 3),
	MSSQL_2005 ("MSSQL2005", 4),
	MAXDB ("MAXDB", 5),
	MSSQL_2008 ("MSSQL2008", 6),
	MSSQL_2012 ("MSSQL2012", 7),
	MSSQL_2014 ("MSSQL2014", 8),
	HANA ("HANADB", 9),
	MaxType ("MaxType", 10);
	
	private String _serverType;
	private int _typeNum;
	
	private DBMServerType (String serverType, int typeNum) {
		_serverType = serverType;
		_typeNum = typeNum;
	}
	
	public String getServerType() {
		return _serverType;
	}
	
	public int getTypeNum() {
		return _typeNum;
	}

	/**
	 * Matching ignores case, so "hanadb" gives HANA. An unknown or null name gives NONE.
	 */
	public static DBMServerType get(String serverType) {
		DBMServerType[] types = DBMServerType.values();
		for (DBMServerType type : types) {
			if (type.getServerType().equalsIgnoreCase(serverType)) {
				return type;
			}
		}
		return DBMServerType.NONE;
	}
}
