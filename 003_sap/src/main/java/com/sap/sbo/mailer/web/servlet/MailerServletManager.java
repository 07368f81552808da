/*
 * Starts the message and alert services when the web application starts and, in hosted mode, keeps
 * the stored DatabaseSettings in step with SLD. In hosted mode, contextInitialized first resolves
 * the job address and syncs the database settings. It then registers this object as the SLD
 * listener and schedules it on a Timer. After that, service unit and tenant events arrive through
 * suChanged, TenantAdded and tenantRemoved, and the timer calls run. The DatabaseSettings held by
 * XmlConfigMgr is the shared state: syncWithSLD replaces it whole, while the tenant callbacks read
 * it, edit its company list and write it back.
 */
package com.sap.sbo.mailer.web.servlet;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.sbo.alert.service.AlertConfig;
import com.sap.sbo.alert.service.AlertManager;
import com.sap.sbo.mailer.binding.SmtpConnectionStatus;
import com.sap.sbo.mailer.mail.MessageMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.CipherUtils;
import com.sap.sbo.mailer.util.DatabaseCredentialCache;
import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.mailer.util.OsUtils;
import com.sap.sbo.mailer.util.SmtpClient;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.od.sld.SldClientOD;
import com.sap.sbo.od.sld.SldClientODListener;
import com.sap.sbo.od.sld.binding.CompanyDatabase;
import com.sap.sbo.od.sld.binding.ServiceUnit;
import com.sap.sbo.od.sld.binding.Tenant;
import com.sap.sbo.sldclient.model.CompanyInfo;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the job service when the web app starts and reacts to SLD events. Hosted (OD) mode also
 * schedules this object as a TimerTask, and run() then reports the SMTP status to SLD.
 * Runs as a context listener at startup, follows SLD tenant and service unit changes to keep
 * DatabaseSettings current, and as a timer task reports SMTP status.
 */
public class MailerServletManager extends TimerTask implements ServletContextListener, SldClientODListener {
    private static Logger logger = LoggerFactory.getLogger(MailerServletManager.class);
    
    /**
     * Set only in hosted mode when SLD has a registration for this service; otherwise it stays
     * null, which is why the shutdown path checks it before cancelling.
     */
    private Timer timer;

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Shutdown stops what contextInitialized started: the message manager, the alert manager
        // and, in hosted mode, the status timer and the SLD monitoring.
        MessageMgr.INSTANCE.clear();
        AlertManager.getInstance().stop();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        SldClientOD.INSTANCE.stopMonitoring();
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // The machine config is initialised from the servlet context before its parser is read,
        // and DeploymentMode is later handed to SldClientOD.
        B1LocalMachineConfig.doInit(event.getServletContext());
        DeploymentMode.INSTANCE.SLDInfo = B1LocalMachineConfig.getB1LocalMachineParser();
        if (DeploymentMode.INSTANCE.isHosting()) {
            // The mailer address is resolved before SldClientOD is given the SLD info and asked
            // for the mailer id; a misconfigured address throws here and aborts startup.
            initJobAddress(event);
            SldClientOD.INSTANCE.setSLDInfo(DeploymentMode.INSTANCE);

            // An empty DatabaseSettings is stored first, so if no registration is found the stored
            // settings hold no company databases instead of earlier ones.
            DatabaseSettings dbs = new DatabaseSettings();
            XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);

            // A mailer id above zero means SLD knows this job service; zero or below starts no
            // services, no listener and no timer, and only logs an error.
            if (SldClientOD.INSTANCE.getMailerId() > 0) {
                logger.info("SBO job service started in OD mode.");
                syncWithSLD();
                // MessageMgr runs only when AlertConfig reports Linux, while AlertManager starts
                // on every platform; the event handlers below keep the same split.
                if (AlertConfig.getInstance().isLinux()) {
                    MessageMgr.INSTANCE.asyncStart(event.getServletContext());
                }
                AlertManager.getInstance().asyncStart();
                // The listener is set before monitoring starts, so no SLD event raised by
                // monitoring is missed.
                SldClientOD.INSTANCE.setSldClientODListener(this);
                SldClientOD.INSTANCE.startMonitoring();
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                // First status report after 30,000 ms (30 s), then every 120,000 ms (2 min) at a
                // fixed rate.
                timer.scheduleAtFixedRate(this, 30 * 1000, 120 * 1000);
            } else {
                logger.error("Cannot find job service registration on SLD.");
            }
        } else {
            logger.info("SBO job service started in OP mode.");
            if (AlertConfig.getInstance().isLinux()) {
                    MessageMgr.INSTANCE.asyncStart(event.getServletContext());            
            }
            // OP mode skips SLD entirely: no database sync, no listener and no status timer.
            AlertManager.getInstance().asyncStart();
        }
    }

    /* Windows uses the host name as job address; other platforms read
     * job_address from the servlet context init parameters.
     */
    private void initJobAddress(ServletContextEvent event) {
        // The literal is the unresolved placeholder; on Windows it is always replaced by the host
        // name.
        String jobAddress = "%JOB_ADDRESS%";

        if (!OsUtils.isWindows()) {
            jobAddress = event.getServletContext().getInitParameter("job_address");
            // If the init parameter still holds the placeholder text (compared ignoring case), the
            // RuntimeException propagates out of contextInitialized.
            if ("%JOB_ADDRESS%".equalsIgnoreCase(jobAddress)) {     //JOB_ADDRESS is not be read in /conf/job.xml
                logger.error("job_address is not configured in conf/job.xml before job service initialized.");
                throw new RuntimeException("job_address is not configured in conf/job.xml before job service initialized.");
            }
        } else {
            jobAddress = OsUtils.getHostName();
        }
        SldClientOD.INSTANCE.setMailerAddress(jobAddress);
    }

    @Override
    public void suChanged(int oldVal, int newVal) {
        // Messages are cleared before the re-sync. If the mailer id is now zero or below, they
        // stay cleared and AlertManager is not restarted.
        MessageMgr.INSTANCE.clear();
        if (SldClientOD.INSTANCE.getMailerId() > 0) {
            syncWithSLD();
            if (AlertConfig.getInstance().isLinux()) {
               MessageMgr.INSTANCE.refresh();
            }
            AlertManager.getInstance().restart();
        } else {
            logger.error("Cannot find Service Units attached to this Job service.");
        }
    }

    /**
     * Always writes a freshly built DatabaseSettings, even when no service unit is bound, in which
     * case the empty settings replace the stored ones. Returns true only when a unit is bound and
     * has at least one tenant. For example, a unit with two tenants gives two company entries and
     * true; a unit with none still caches the server credentials but returns false.
     */
    public boolean syncWithSLD() {
        boolean ret = false;
        ServiceUnit su = SldClientOD.INSTANCE.getBindedServiceUnit();

        DatabaseSettings dbs = new DatabaseSettings();
        if (su != null) {
            //Add the database server into cache
            ServerInfo si = new ServerInfo();
            // The same common database instance feeds both the ServerInfo for the credential cache
            // and the stored DatabaseSettings.
            si.setDbType(su.getCommonDatabase().getDatabaseInstance().getServerType());
            si.setPassword(su.getCommonDatabase().getDatabaseInstance().getPassword());
            si.setUserName(su.getCommonDatabase().getDatabaseInstance().getUsername());
            si.setServerName(su.getCommonDatabase().getDatabaseInstance().getName());
            // The TLS flag is a string: only "true" (any case) enables TLS, and any other non-null
            // value disables it but still copies the TLS key; null gives TLS off and an empty
            // certificate.
            if (su.getCommonDatabase().getDatabaseInstance().getTlsEnabled() != null) {
                si.setTLSEnabled(su.getCommonDatabase().getDatabaseInstance().getTlsEnabled().equalsIgnoreCase("true"));
                si.setTlsCertificate(su.getCommonDatabase().getDatabaseInstance().getTlsKey());
            } else {
                si.setTLSEnabled(false);
                si.setTlsCertificate("");
            }

            DatabaseCredentialCache.ISNTANCE.add(si);

            dbs.setDbType(su.getCommonDatabase().getDatabaseInstance().getServerType());
            dbs.setPassword(su.getCommonDatabase().getDatabaseInstance().getPassword());
            dbs.setUserName(su.getCommonDatabase().getDatabaseInstance().getUsername());
            dbs.setServerName(su.getCommonDatabase().getDatabaseInstance().getName());
            //Add all companies under this server
            for (Tenant tenant : su.getTenants()) {
                // Each tenant becomes one entry with its company database name and id; duplicates
                // are not filtered.
                CompanyInfo cpif = new CompanyInfo();
                cpif.setDbName(tenant.getCompanyDatabase().getName());
                cpif.setId(tenant.getCompanyDatabase().getId());
                dbs.getCompanyDBs().add(cpif);
            }
            ret = (dbs.getCompanyDBs().size() > 0);
        }
        // Both callers ignore the return value; what matters is that the settings are replaced.
        XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
        return ret;
    }

    @Override
    public void TenantAdded(int tenantId) {
        // The company database is looked up per tenant id and passed unchanged to both managers.
        CompanyDatabase company = SldClientOD.INSTANCE.getCompanyDB(tenantId);
        if (AlertConfig.getInstance().isLinux()) {
            MessageMgr.INSTANCE.companyAdded(company);
        }
        AlertManager.getInstance().companyAdded(company);

        //save the added database to config file
        CompanyInfo ci = new CompanyInfo();
        ci.setDbName(company.getName());
        ci.setId(company.getId());
        // Read, append, write back on the shared settings; adding the same tenant twice stores two
        // entries.
        DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
        dbs.getCompanyDBs().add(ci);
        XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
    }

    @Override
    public void tenantRemoved(int tenantId) {
            // companies are kept by their company database id, which is not the tenant's id
            int companyId = SldClientOD.INSTANCE.getCompanyDB(tenantId).getId();
            if (AlertConfig.getInstance().isLinux()) {
                MessageMgr.INSTANCE.companyRemoved(companyId);
            }
            AlertManager.getInstance().companyRemoved(companyId);
            
            //delete the database from config file
            DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
            // Every entry with a matching id is removed, including duplicates left by TenantAdded.
            Iterator<CompanyInfo> iterator = dbs.getCompanyDBs().iterator();
            while (iterator.hasNext()) {
                CompanyInfo ci = iterator.next();
                if (ci.getId() == companyId) {
                    iterator.remove();
                }
            }
            XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
    }

    @Override
    public void run() {
        // java.util.Timer stops its thread on an uncaught exception, so catching everything keeps
        // later status reports running.
        try {
            // Off Linux nothing is tested or reported.
            if (AlertConfig.getInstance().isLinux()) {
                // Status codes reported to SLD: 0 ok, 1 no SMTP host, 2 credentials required,
                // 3 cannot connect, 4 invalid credentials
                int status = 0;
                // The decrypted password is set on the object returned by clone, not on the
                // settings object XmlConfigMgr returned.
                MailerSettings ms = XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class).clone();
                if (StringUtils.isBlank(ms.getSmtpHost())) {
                        //Smtp server is not set at all
                        //not configured
                        status = 1;
                } else {
                    // Credentials count as present only when both the password and the username
                    // are non-blank. With a username but no password, a rejected login reports 2;
                    // with both, it reports 4.
                    boolean hasUnP = false;
                    if (StringUtils.isNotBlank(ms.getPassword())) {
                        ms.setPassword(CipherUtils.decrypt(ms.getPassword()));
                        if (StringUtils.isNotBlank(ms.getUsername())) {
                            hasUnP = true;
                        }
                    }
                    SmtpConnectionStatus ret = SmtpClient.INSTANCE.testConnection(ms);
                    // Results are matched by fixed description texts ignoring case, so these
                    // strings must match what SmtpClient returns.
                    if ("ok".equalsIgnoreCase(ret.getStatus())) {
                        status = 0;
                    } else if ("Username or password is incorrect.".equalsIgnoreCase(ret.getDescription())) {
                        status = (hasUnP ? 4 : 2);
                    } else if ("Cannot connect to SMTP server.".equalsIgnoreCase(ret.getDescription())) {
                        status = 3;
                    }
                }
                SldClientOD.INSTANCE.reportMailerStatus(status);
            }
        } catch (Exception e) {
            logger.error("run", e);
        }
    }
}
