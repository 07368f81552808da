package com.sap.sbo.imbo;

import com.sap.sbo.imdb.DBConnection;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseObject {
    
    private ServerInfo m_serverInfo;
    
    private String m_dbName;
    
    private com.sap.sbo.imdb.DBType m_dbType;
    
    private DBConnection m_dbConn;
    
    public BaseObject(ServerInfo serInfo, String dbName, com.sap.sbo.imdb.DBType dbType) { 
        m_serverInfo = serInfo;
        m_dbName = dbName;
        m_dbType = dbType;
    }
    
    /**
     * Opens the connection on first use and reuses it for every later call on this object.
     */
    public DBConnection getDBConn() {
        if (m_dbConn == null) {
            m_dbConn = DBConnection.getDBConnection(m_serverInfo, 
                    m_dbName, m_dbType);
        }
        
        return m_dbConn;
    }
    
    /**
     * After a failed transaction: undoes its statements and turns auto-commit on again, as the
     * commit does, so the shared connection carries nothing over. A failure here is ignored.
     */
    protected void rollback(Connection conn) {
        try {
            conn.rollback();
            conn.setAutoCommit(true);
        } catch (Exception e) {
        }
    }
    
    public String getTimeString(Date time) {
        // SimpleDateFormat keeps mutable state, so each call builds its own formatter. The result
        // is in the default time zone and has no milliseconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(time);
    }
}
