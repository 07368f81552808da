/*
 * Keeps one DBConnection per server and database name in a static set and opens a single JDBC
 * Connection per object on first use, reusing it afterwards. createConnection picks the SQL Server
 * or Hana driver by DBType; on Hana the database name selects a schema on the server. excuteSql
 * and excuteBatchSqls run raw SQL on that cached connection. Failures are logged and reported as
 * null or false rather than thrown.
 */
package com.sap.sbo.imdb;

import com.sap.sbo.sldclient.model.ServerInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnection
{

    private ServerInfo m_serverInfo; //server info of this db connection
    private String m_dbName; //db name of this db connection
    private Connection m_conn; //db connection created
    private DBType m_DbType;
   
    //all the created db connection
    public static Set<DBConnection> DBConnSet = new HashSet<DBConnection>();

    /**
     * get DBConnection with server info and db name,
     * it will search in same dbconnection objects to find for
     * the needed db connection first. If they is none, a new
     * DBConnection object with serverinfo and dbname will be
     * created and return
     */
    public static synchronized DBConnection getDBConnection(ServerInfo serverInfo, String dbName, DBType dbType)
    {
        DBConnection result = null;
        
        // Linear scan; DBConnection does not override equals or hashCode, so the set itself
        // compares by identity and this loop is what keeps one object per pair. The dbType given
        // on the first call for a pair stays with it.
        for (DBConnection conn : DBConnSet)
        {
            // Matching needs an equal ServerInfo and an equal db name. dbType is not compared.
            if (conn.getServerInfo().equals(serverInfo) && conn.getDBName().equals(dbName))
            {
                result = conn;

                break;
            }
        }

        if (result == null)
        {
            result = new DBConnection(serverInfo, dbName, dbType);
            DBConnSet.add(result);
        }

        return result;
    }
    
    /**
     * Public, so an object made here directly is not registered in DBConnSet and is not shared.
     */
    public DBConnection(ServerInfo serverInfo, String dbName, DBType dbType)
    {
        m_serverInfo = serverInfo;
        m_dbName = dbName;
        m_DbType = dbType;
    }
    
    public ServerInfo getServerInfo()
    {
        return m_serverInfo;
    }
    
    public String getDBName()
    {
        return m_dbName;
    }
    
    public DBType getDbType() {
        return m_DbType;
    }
    
    /**
     * Opens the connection once. If opening fails, null is returned and m_conn stays null, so the
     * next call tries again.
     */
    public Connection getConnection()
    {           
        if(m_conn == null)
        {
            m_conn = createConnection();           
        }
    
        return m_conn;
    }

    /**
     * Besides returning it, both branches store the new connection in m_conn.
     */
    public Connection createConnection()
    {
        if (m_DbType == DBType.Hana)
        {
            return   createConnectionHana();
        }
        try
        {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            String uri = String.format("jdbc:sqlserver://%s; DatabaseName=%s;", normalizeHostname(m_serverInfo.getServerName()), m_dbName);
            m_conn = DriverManager.getConnection(uri, m_serverInfo.getUserName(), m_serverInfo.getPassword());
        }
        catch (Exception e)
        {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, e);
            
            return null;
        }
        
        return m_conn;
    }
    
    
    public Connection createConnectionHana()
    {
        try
        {
            // m_dbName is spliced into the SET SCHEMA statement below, so names with characters
            // other than letters, digits and underscores are refused; the thrown exception ends in
            // the catch and the method returns null.
            if (!isValidDBName4Hana(m_dbName))
            {
                throw new Exception("Invalid DB name");
            }
            Class.forName("com.sap.db.jdbc.Driver");
            // Sets the login timeout, in seconds, for all DriverManager connections in the JVM.
            DriverManager.setLoginTimeout(1000);
            String uri;
            if(m_serverInfo.isTLSEnabled()) {
                uri = String.format("jdbc:sap://%s?encrypt=true&validateCertificate=true&trustStore=%s",
                    normalizeHostname(m_serverInfo.getServerName()),m_serverInfo.getCertPath());
            } 
            else {
                uri = String.format("jdbc:sap://%s;", normalizeHostname(m_serverInfo.getServerName()));
            }
            m_conn = DriverManager.getConnection(uri, m_serverInfo.getUserName(), m_serverInfo.getPassword());
            
            // The database name becomes the session's default schema, so unqualified table names
            // in later queries resolve inside it.
            PreparedStatement stmt = m_conn.prepareStatement("SET SCHEMA \"" + m_dbName + "\"") ;
                    stmt.execute();   
        }
        catch (Exception e)
        {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, e);
            
            return null;
        }
        
        return m_conn;
    }
    
    /**
     * Maps "." and "(local)" to localhost and turns the host,port comma into a colon, e.g.
     * "(local),1433" becomes "localhost:1433"; a null name throws.
     */
    private String normalizeHostname(String name)
    {
        String host = name;

        if(name.equals("."))
        {
            host = "localhost";
        }

        host =  host.replace(',', ':').replace("(local)", "localhost");
        
        return host;      
    }
    
    /**
     * Returns null when the query fails, including when getConnection returned null, since the
     * resulting exception is caught here.
     */
    public ResultSet excuteSql(String sql)
    {
        ResultSet result = null;

        try
        {
            Connection con = getConnection();
            Statement stmt = con.createStatement();
            
            result = stmt.executeQuery(sql);
        }
        catch (Exception e)
        {
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, e);         
        }

        return result;
    }
    
    /**
     * Runs every statement in one transaction on the shared connection, in the set's iteration
     * order; returns true for an empty set without opening a connection.
     */
    public boolean excuteBatchSqls(Set<String> sqls)
    {        
        if (sqls.size() <= 0)
        {
            return true;
        }
        
        Connection con = getConnection();
        
        boolean result = true;
        
        try
        {
            con.setAutoCommit(false);
            
            for (String str : sqls)
            {
                try (PreparedStatement stmt = con.prepareStatement(str))
                {
                    stmt.executeUpdate();
                }
            }
            
            con.commit();
            
            con.setAutoCommit(true);
        }
        catch (Exception e)
        {
            // A failure rolls back all statements already run and restores auto commit; errors
            // from these two calls are ignored so the original exception is the one logged.
            try
            {
                con.rollback();
                
                con.setAutoCommit(true);
            }
            catch (Exception e1)
            {
                
            }
            
            result = false;
            
            Logger.getLogger(DBConnection.class.getName()).log(Level.SEVERE, null, e);
        }

        return result;
    }
    
    /**
     * Accepts letters and digits of any script, since Character.isAlphabetic and isDigit are not
     * limited to ASCII; an empty name is accepted.
     */
    public boolean isValidDBName4Hana(String name) {
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (!Character.isDigit(ch) && !Character.isAlphabetic(ch) && ch != '_') {
                return false;
            }
        }
        
        return true;
    }
    
    
}
