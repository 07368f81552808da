/*
 * Exposes a JAX-RS resource under /config for starting, stopping and inspecting the mailer, and
 * for reading and writing its settings. The mailer, fax, status and encoding endpoints act only
 * when AlertConfig reports Linux; otherwise they return null or do nothing. The database-instance
 * endpoints are skipped in hosting mode instead. Settings go through one shared ConfigMgr, and
 * reads of mailer and fax settings return clones, so edits to the returned object, such as the
 * password swap, stay on the copy. Saving changed database settings restarts the mailer and, when
 * it is running, the AlertManager.
 */
package com.sap.sbo.mailer.resource;

import com.sap.sbo.alert.service.AlertConfig;
import com.sap.sbo.alert.service.AlertManager;
import com.sap.sbo.mailer.binding.MailerInfo;
import com.sap.sbo.mailer.binding.MailerStatus;
import com.sap.sbo.mailer.binding.MessageEncodings;
import com.sap.sbo.mailer.binding.SmtpConnectionStatus;
import com.sap.sbo.mailer.mail.LocaleInfo;
import com.sap.sbo.mailer.mail.MessageMgr;
import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.FaxSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
import com.sap.sbo.mailer.util.CipherUtils;
import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.mailer.util.SmtpClient;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.sldclient.SLDClientCreator;
import com.sap.sbo.sldclient.model.CompanyInfo;
import com.sap.sbo.sldclient.model.ServerInfo;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config")
public class MailerConfig {
	
    /**
     * Every settings read and write in this resource goes through this shared store.
     */
    private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
    
    /**
     * Reported to clients by /info as the mailer version.
     */
    private static final String VERSION = "9.0H";

    // Sent to clients in place of a stored password; receiving it back means "keep the stored one".
    public static final String DUMMY_PWD = "z9hG4bK{4CFCF3AD-0925-488B-827D-0CB2D1080956}z9hG4bK";

    private Logger logger = LoggerFactory.getLogger(MailerConfig.class);

    /**
     * Injected per request by JAX-RS and used only to reach the HTTP session.
     */
    @Context
    HttpServletRequest itsRequest;

    @POST
    @Path("/start")
    public void start() {
        // Mailer control is only available on Linux; elsewhere the call returns without effect.
        if (!AlertConfig.getInstance().isLinux()) {
            return;
        }

        // Refreshes only when the manager is stopped, so repeated start calls leave a running
        // mailer alone.
        if (MessageMgr.INSTANCE.isStopped()) {
            MessageMgr.INSTANCE.refresh();
        }
    }

    @POST
    @Path("/stop")
    public void stop() {
        if (!AlertConfig.getInstance().isLinux()) {
            return;
        }

        // A manager in a config-error state is cleared too, so stop can reset it even when it is
        // not running.
        if (MessageMgr.INSTANCE.isRunning() || MessageMgr.INSTANCE.isConfigError()) {
            MessageMgr.INSTANCE.clear();
        }
    }

    @POST
    @Path("/logoff")
    public void logoff() {
        // Errors from session handling are logged rather than returned, so logoff always completes
        // without a response body.
        try {
            HttpSession session = itsRequest.getSession();
            if (session != null) {
                session.invalidate();
            }
        }
        catch (Exception e) {
            logger.error("logoff:", e);
        }
    }

    @POST
    @Path("/restart")
    public void restart() {
        if (!AlertConfig.getInstance().isLinux()) {
            return;
        }

        // stop runs first, so a running or misconfigured manager is cleared before start checks
        // isStopped(); the Linux check here repeats the one inside each call.
        stop();
        start();
    }

    @GET
    @Path("/info")
    @Produces( { MediaType.APPLICATION_JSON })
    public Response getInfo() {

        MailerInfo info = new MailerInfo();
        info.setVersion(VERSION);
        // Reports the operating system of the JVM host, taken from the standard os.name property.
        info.setOs(System.getProperty("os.name"));
        info.setHosting(DeploymentMode.INSTANCE.isHosting());

        try {
            // getSession() returns the existing session or creates one, so a caller who has not
            // logged in gets no user field rather than an error.
            HttpSession session = itsRequest.getSession();
            if (session != null) {
                Object attrObj = session.getAttribute("user_name");
                if (attrObj != null) {
                    // The cast expects user_name to be stored as a String; any failure is logged
                    // and the info is still returned, just without a user.
                    String currentUser = (String) attrObj;
                    info.setUser(currentUser);
                }
            }
        }
        catch (Exception e) {
            logger.error("/info", e);
        }

        return Response.ok(info).build();
    }

    @GET
    @Path("/status")
    @Produces( { MediaType.APPLICATION_JSON })
    public MailerStatus getStatus() {
        if (!AlertConfig.getInstance().isLinux()) {
            return null;
        }

        return MessageMgr.INSTANCE.getMailerStatus();
    }

    @POST
    @Path("/testSmtpConnection")
    @Consumes( { MediaType.APPLICATION_JSON })
    @Produces( { MediaType.APPLICATION_JSON })
    public SmtpConnectionStatus testSmtpConnection(MailerSettings ms) {
        if (!AlertConfig.getInstance().isLinux()) {
            return null;
        }

        // The settings come from the request body rather than the store, so a configuration can be
        // checked before it is saved.
        return SmtpClient.INSTANCE.testConnection(ms);
    }

    @GET
    @Path("/mailerSettings")
    @Produces( { MediaType.APPLICATION_JSON })
    public MailerSettings getMailerSettings() {
        if (!AlertConfig.getInstance().isLinux()) {
            return null;
        }

        // Works on a clone, so masking the password below does not overwrite the stored encrypted
        // value.
        MailerSettings ms = configMgr.getSettings(MailerSettings.class).clone();
        // A stored password is never sent out: the client sees DUMMY_PWD instead, while an empty
        // password stays empty so the client can tell that none is set.
        if (StringUtils.isNotBlank(ms.getPassword())) {
            ms.setPassword(DUMMY_PWD);
        }
        return ms;
    }

    @PUT
    @Path("/mailerSettings")
    @Consumes( { MediaType.APPLICATION_JSON })
    public void setMailerSettings(MailerSettings ms) {
        if (!AlertConfig.getInstance().isLinux()) {
            return;
        }

        MailerSettings currentMs = configMgr.getSettings(MailerSettings.class);

        // Fields the client omits arrive as null, and both are taken from the stored settings so
        // that a partial update does not erase them.
        if (ms.getDisableSTARTTLS() == null && currentMs.getDisableSTARTTLS() != null) {
            ms.setDisableSTARTTLS(currentMs.getDisableSTARTTLS());
        }

        if (ms.getTrustSites() == null && currentMs.getTrustSites() != null) {
            ms.setTrustSites(currentMs.getTrustSites());
        }

        // Example: a new plain password "secret" is encrypted before saving, while DUMMY_PWD, null
        // or a blank string each keep the currently stored encrypted password.
        if (StringUtils.isNotBlank(ms.getPassword()) && !StringUtils.equals(DUMMY_PWD, ms.getPassword())) {
            ms.setPassword(CipherUtils.encrypt(ms.getPassword()));
        }
        else {
            ms.setPassword(currentMs.getPassword());
        }

        // The merged incoming object replaces the stored mailer settings as a whole.
        configMgr.setSettings(ms, MailerSettings.class);
    }
    
    @GET
    @Path("/faxSettings")
    @Produces( { MediaType.APPLICATION_JSON })
    public FaxSettings getFaxSettings() {
        if (!AlertConfig.getInstance().isLinux()) {
            return null;
        }

        // Returned as a clone, so caller edits do not reach the stored fax settings.
        return configMgr.getSettings(FaxSettings.class).clone();
    }

    @PUT
    @Path("/faxSettings")
    @Consumes( { MediaType.APPLICATION_JSON })
    public void setFaxSettings(FaxSettings fs) {
        if (!AlertConfig.getInstance().isLinux()) {
            return;
        }

        configMgr.setSettings(fs, FaxSettings.class);
    }

    @GET
    @Path("/databaseSettings")
    @Produces( { MediaType.APPLICATION_JSON })
    public DatabaseSettings getDatabaseSettings() {
        // Unlike the other reads, this one has no Linux or hosting check.
        return configMgr.getSettings(DatabaseSettings.class);
    }

    @PUT
    @Path("/databaseSettings")
    @Consumes( { MediaType.APPLICATION_JSON })
    public void setDatabaseSettings(DatabaseSettings ds) {
        // In hosting mode the database settings cannot be changed here.
        if (DeploymentMode.INSTANCE.isHosting()) {
            return;
        }

        // Fills the server-side details from the SLD instance whose id matches; if none matches,
        // the client's own values are kept.
        List<ServerInfo> dbs = SLDClientCreator.sldClient().getDatabaseInstances();
        for (ServerInfo db : dbs) {
            if (db.getId() != ds.getId()) {
                continue;
            }

            ds.setDbType(db.getDbType());
            ds.setStatus(db.getStatus());
            ds.setServerName(db.getServerName());
            ds.setVersion(db.getVersion());
            break;
        }

        DatabaseSettings oldDs = configMgr.getSettings(DatabaseSettings.class);
        // Saving and restarting happen only on a real change, so resubmitting identical settings
        // does not interrupt the mailer or alerts.
        if (!ds.equals(oldDs)) {
            configMgr.setSettings(ds, DatabaseSettings.class);
            // The mailer restart acts only on Linux; the AlertManager is restarted only if it is
            // already running, so a stopped one stays stopped.
            restart();
            
            if (AlertManager.getInstance().isRunning()) {
               AlertManager.getInstance().restart();
            }
        }
    }

    @GET
    @Path("/dbInstances")
    @Produces( { MediaType.APPLICATION_JSON })
    public List<ServerInfo> getDbInstances() {
        if (DeploymentMode.INSTANCE.isHosting()) {
            return null;
        }

        return SLDClientCreator.sldClient().getDatabaseInstances();
    }

    @GET
    @Path("/companyDatabases")
    @Produces( { MediaType.APPLICATION_JSON })
    public List<CompanyInfo> getCompanyDbs(@QueryParam("id") int dbInstanceId) {
        if (DeploymentMode.INSTANCE.isHosting()) {
            return null;
        }

        // dbInstanceId is bound from the query parameter id; a missing id binds to 0 because the
        // parameter is a primitive int.
        return SLDClientCreator.sldClient().getCompanyList(dbInstanceId);
    }

    @GET
    @Path("/messageEncodings")
    @Produces( { MediaType.APPLICATION_JSON })
    public MessageEncodings getMessageEncodings() {
        if (!AlertConfig.getInstance().isLinux()) {
            return null;
        }

        MessageEncodings enc = new MessageEncodings();
        // Lists every encoding name LocaleInfo offers, which are the values a client can choose
        // for messageEncoding.
        enc.setMessageEncoding(LocaleInfo.getAllAvailableNames());
        return enc;
    }
}
