/*
 * Single shared mailer controller that opens database connections, builds a DbEntity for each
 * company database and reports a status string through MailerStatus. refresh connects to the
 * common database first. Only if that succeeds does it read the company list from
 * DatabaseSettings, reuse or open a pooled connection per company, and keep each DbEntity whose
 * init succeeds. clear undoes all of this: it cancels the timer, closes every entity and
 * connection, and resets the maps. companyAdded and companyRemoved change the same entity map and
 * connection pool one company at a time.
 */
package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.binding.MailerStatus;
import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.DBConnectionFactory;
import com.sap.sbo.mailer.util.DbUtils;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.od.sld.binding.CompanyDatabase;
import com.sap.sbo.sldclient.model.CompanyInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * INSTANCE is the only instance, so all callers share its connections, entities, timer and status.
 */
public enum MessageMgr { 
    INSTANCE; 

    private static final String STATUS_STOPPED = "stopped";
    private static final String STATUS_STOPPING = "stopping";
    private static final String STATUS_STARTING = "starting";
    private static final String STATUS_RUNNING = "running";
    private static final String STATUS_CONFIG_ERROR = "error";
    

    private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;

    private Logger logger = LoggerFactory.getLogger(MessageMgr.class);

    // 数据库连接池
    private Map<String, Connection> dbConnsMap = new HashMap<String, Connection>();
    private Connection commonConn = null;
    // 公司数据库实体
    private Map<String, DbEntity> dbEntities = new HashMap<String, DbEntity>();
    
    private Timer timer = new Timer();
    
    // Mailer运行状态
    private MailerStatus status = new MailerStatus();

    MessageMgr() {
        // 初始化Mailer状态为已停止
        status.setStatus(STATUS_STOPPED);
    }
    
    public boolean isStopped(){
        // The error status counts as stopped, so a refresh after a configuration error moves to
        // starting again.
        return status.getStatus().equalsIgnoreCase(STATUS_STOPPED) || status.getStatus().equalsIgnoreCase(STATUS_CONFIG_ERROR);
    } 
    
    public void refresh(ServletContext context){
        refresh();
    }
    
    public void asyncStart(ServletContext context){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // refresh runs on a new thread so the caller does not wait for database
                // connections.
                MessageMgr.this.refresh();
            }
        }).start();
    }

    public void refresh(){
        // Only a stopped or error status becomes starting. A running manager stays running while
        // it re-reads the companies.
        if(isStopped()){
            status.setStatus(STATUS_STARTING);
        }
        try{
            // 连接数据库。
            if (getCommonDbConnection() != null) {

                DatabaseSettings dbs = configMgr.getSettings(DatabaseSettings.class);
                List<CompanyInfo> cpList = dbs.getCompanyDBs();
                // 获取所有公司并初始化
                for (CompanyInfo ci : cpList) {
                    Connection conn = getDbConnection(ci.getDbName());
                    if (conn != null) {
                        DbEntity dbEntity = new DbEntity(ci.getDbName(), conn);
                        // 初始化失败则关闭
                        if (dbEntity.init()) {
                            // The key is the company id as text when it is positive, otherwise the
                            // database name: id 7 gives "7", and id 0 gives the name. companyAdded
                            // and companyRemoved look up by id text.
                            dbEntities.put(ci.getId() > 0 ? String.valueOf(ci.getId()) : ci.getDbName(), dbEntity);
                        } else {
                            dbEntity.close();
                        }
                    } else {
                        logger.error("Create DbEntity for " + ci.getDbName() + " failed.");
                    }
                }
                
                status.setStatus(STATUS_RUNNING);
            } else {
                // DB未连上，配置错误
                clear();
                // clear sets stopped at its end, so the error status has to be set after it.
                status.setStatus(STATUS_CONFIG_ERROR);
                status.setDescription("Cannot connect to SBO-COMMON");
            }
        }catch(Exception e){
            logger.error("refresh failed.", e);
            // Any other exception leaves the manager stopped, without the error description.
            status.setStatus(STATUS_STOPPED);
        }
        
    }
    
    public void scheduleTimer(long secs, MsgTask msgTask){
        // The delay is given in milliseconds and the task runs once; for example, secs 30 waits
        // 30000 ms before it runs.
        timer.schedule(msgTask, secs * 1000);
    }
    
    public Connection getCommonDbConnection(){
        // An invalid cached connection is closed and dropped, then a new one is opened. The result
        // is null if that also fails.
        commonConn = validateConnection(commonConn);
        if (commonConn == null){
            commonConn = createDbConnection(DbUtils.getCommonDbName());
        }
        return commonConn;
    }

    // 根据数据库名称获取数据库连接
    public Connection getDbConnection(String dbName) {
        // Only connections that were created successfully enter the pool, so a failed name is
        // tried again on the next call.
        Connection conn = validateConnection(dbConnsMap.get(dbName));
        if (conn == null) {
            conn = createDbConnection(dbName);
            if (conn != null) {
                dbConnsMap.put(dbName, conn);
            }
        }
        return conn;
    }
    
    public LocaleInfo getCurrentLocaleInfo(){
        return LocaleInfo.getAllAvailableLocales().get(configMgr.getSettings(MailerSettings.class).getMessageEncoding());
    }
    
    private Connection validateConnection(Connection conn) {

        if (conn != null) {
            boolean valid = false;
            try {
                // isValid waits up to 15 seconds. A false result or an SQLException both close the
                // connection and return null.
                valid = conn.isValid(15);
            } catch (SQLException e1) {
                logger.warn("DB connection is not valid.", e1);
            } finally {
                if (!valid) {
                    DbUtils.close(conn);
                    conn = null;
                }
            }
        }
        
        return conn;
    }
    
    private Connection createDbConnection(String dbName){
        Connection conn = null;
        DatabaseSettings dbs = configMgr.getSettings(DatabaseSettings.class);
        try {
            // Any exception is logged and null is returned, which callers treat as a failed
            // connection.
            conn = DBConnectionFactory.createConnection(dbs, dbName,20);
        } catch (Exception e) {
            logger.error("Connect to " + dbName + " failed.", e);
        }
        
        return conn;
    }
    
    public void clear(){
        
        status.setStatus(STATUS_STOPPING);
        
        try {
            // The timer is cancelled before the entities are closed, so no further scheduled task
            // starts while connections shut down.
            timer.cancel();
        } catch (Exception e) {
            // do nothing
        }
        
        try {
            // Each entity is closed, which stops its schedule and closes its own common database
            // connection. The company connections are closed below through the pool.
            for (DbEntity dbEntity : dbEntities.values()) {
                dbEntity.close();
            }
            dbEntities.clear();
        } catch (Exception e) {
            // do nothing
        }
        
        if (commonConn != null) {
            DbUtils.close(commonConn);
            commonConn = null;
        }
        for (Map.Entry<String, Connection> entry : dbConnsMap
                .entrySet()) {
            Connection conn = null;
            try {
                conn = entry.getValue();
            } catch (Exception e) {
                // do nothing
            }
            DbUtils.close(conn);
        }
        
        try {
            dbConnsMap.clear();
        } catch (Exception e) {
            // do nothing
        }
        
        // A cancelled Timer cannot accept new tasks, so scheduleTimer needs this fresh one after a
        // restart.
        timer = new Timer();
        
        commonConn = null;
        dbEntities = new HashMap<String, DbEntity>();
        dbConnsMap = new HashMap<String, Connection>();
        
        status.setStatus(STATUS_STOPPED);
    }
    
    public MailerStatus getMailerStatus(){
        return status;
    }
    
    public boolean isConfigError(){
        return status.getStatus().equalsIgnoreCase(STATUS_CONFIG_ERROR);
    }
    
    public boolean isRunning(){
        return status.getStatus().equalsIgnoreCase(STATUS_RUNNING);
    }
    
    public void companyAdded(CompanyDatabase cd){
        logger.info("companyAdded: " + cd.getId());
        // Presence is checked by the id text only.
        if (dbEntities.containsKey(String.valueOf(cd.getId()))){
            logger.info("company already exist.");
        } else {
            Connection conn = getDbConnection(cd.getName());
            if (conn != null) {
                DbEntity dbEntity = new DbEntity(cd.getName(), conn);
                // 初始化失败则关闭
                if (dbEntity.init()) {
                    dbEntities.put(String.valueOf(cd.getId()), dbEntity);
                } else {
                    dbEntity.close();
                }
            } else {
                logger.error("Create DbEntity for " + cd.getName() + " failed.");
            }
        }
    }
    
    public void companyRemoved(int companyId){
        logger.info("companyRemoved: " + companyId);
        if (dbEntities.containsKey(String.valueOf(companyId))){
            // The entity is closed first. Then its pooled connection is removed and closed, so a
            // later companyAdded opens a fresh one.
            DbEntity dbEntity = dbEntities.remove(String.valueOf(companyId));
            dbEntity.close();
            if(dbConnsMap.get(dbEntity.getDbName()) != null){
                Connection conn = dbConnsMap.remove(dbEntity.getDbName());
                DbUtils.close(conn);
            }
        }
    }
}
