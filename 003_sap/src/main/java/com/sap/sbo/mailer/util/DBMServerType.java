/*
 * Maps each database server label to a fixed type number and looks a label up to find its
 * constant.
 */
package com.sap.sbo.mailer.util;

public enum DBMServerType {

    NONE("None", 0),
    MSSQL("MSSQL", 1),
    DB2("DB2", 2),
    SYBASE("SYBASE", 3),
    MSSQL_2005("MSSQL2005", 4),
    MAXDB("MAXDB", 5),
    MSSQL_2008("MSSQL2008", 6),
    MSSQL_2012("MSSQL2012", 7),
    MSSQL_2014("MSSQL2014", 8),
    HANA("HANADB", 9),
    MSSQL_2016("MSSQL2016", 10),
    MSSQL_2017("MSSQL2017", 11),
    MaxType("MaxType", 12);

    private String _serverType;
    private int _typeNum;

    DBMServerType(String serverType, int typeNum) {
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
     * Compares the label against each constant's label, in declaration order and ignoring case. No
     * match, null included, gives NONE. For example, "hanadb" gives HANA, but "HANA" gives NONE
     * because that constant's label is "HANADB".
     */
    public static DBMServerType get(String serverType) {
        DBMServerType[] types = DBMServerType.values();

        for (DBMServerType type : types) {
            if (type.getServerType().equalsIgnoreCase(serverType)) {
                return type;
            }
        }

        return NONE;
    }

}
