package com.sap.sbo.mailer.web.servlet;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineConfig;
import com.sap.sbo.alert.service.AlertConfig;
import com.sap.sbo.alert.service.AlertManager;
import com.sap.sbo.mailer.binding.SmtpConnectionStatus;
import com.sap.sbo.mailer.mail.MessageMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.setting.MailerSettings;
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

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a context listener at startup, follows SLD tenant and service unit changes to keep
 * DatabaseSettings current, and as a timer task reports SMTP status.
 */
public class MailerServletManager extends TimerTask implements ServletContextListener, SldClientODListener {
	private static Logger logger = LoggerFactory.getLogger(MailerServletManager.class);
	
	private Timer timer;
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		MessageMgr.INSTANCE.clear();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		B1LocalMachineConfig.doInit(event.getServletContext());
		DeploymentMode.INSTANCE.SLDInfo = B1LocalMachineConfig.getB1LocalMachineParser();
		
		if (DeploymentMode.INSTANCE.isHosting()) {
			initJobAddress(event);
			SldClientOD.INSTANCE.setSLDInfo(DeploymentMode.INSTANCE);
			DatabaseSettings dbs = new DatabaseSettings();
			// Empty settings are stored first, so a DatabaseSettings entry exists even if no SLD
			// registration is found.
			XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
			// A mailer id of zero or less means no SLD registration, so no alerts, monitoring or
			// timer are started.
			if (SldClientOD.INSTANCE.getMailerId() > 0) {
				logger.info("SBO job service started in OD mode.");
				syncWithSLD();
				if (AlertConfig.getInstance().isLinux()) {
					MessageMgr.INSTANCE.refresh(event.getServletContext());
				}
				AlertManager.getInstance().asyncStart();
				SldClientOD.INSTANCE.setSldClientODListener(this);
				SldClientOD.INSTANCE.startMonitoring();
				// Any earlier timer is cancelled so that a repeated startup leaves only one
				// schedule running.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				timer = new Timer();
			    // The first status report comes after 30 s and then every 2 min (30 * 1000 and 2 *
			    // 60 * 1000 ms).
			    timer.scheduleAtFixedRate(this, 30 * 1000, 2 * 60 * 1000);
			} else {
				logger.error("Cannot find job service registration on SLD.");
			}
		} else {
			logger.info("SBO job service started in OP mode.");
			if (AlertConfig.getInstance().isLinux()) {
				MessageMgr.INSTANCE.refresh(event.getServletContext());
			}
			AlertManager.getInstance().asyncStart();
		}
	}
	
	private void initJobAddress(ServletContextEvent event) {
		String jobAddress = "%JOB_ADDRESS%";
		// On Windows the host name is used. Elsewhere the job_address parameter must have replaced
		// the placeholder, or startup fails.
		if (!OsUtils.isWindows()) {
			jobAddress = event.getServletContext().getInitParameter("job_address");
			if ("%JOB_ADDRESS%".equalsIgnoreCase(jobAddress)) {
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
		// Cached messages are dropped before the companies of the new service unit are loaded.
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
	 * Rebuilds DatabaseSettings from the bound service unit: its database credentials plus one
	 * CompanyInfo per tenant. The settings are written even with no unit bound, which empties the
	 * company list. Returns true only if at least one company was added.
	 */
	public boolean syncWithSLD() {
		boolean ret = false;
		ServiceUnit su = SldClientOD.INSTANCE.getBindedServiceUnit();
		DatabaseSettings dbs = new DatabaseSettings();
		
		if (su != null) {
			dbs.setDbType(su.getCommonDatabase().getDatabaseInstance().getServerType());
			dbs.setPassword(su.getCommonDatabase().getDatabaseInstance().getPassword());
			dbs.setUserName(su.getCommonDatabase().getDatabaseInstance().getUsername());
			dbs.setServerName(su.getCommonDatabase().getDatabaseInstance().getName());
			
			for (Tenant tenant : su.getTenants()) {
				CompanyInfo cpif = new CompanyInfo();
				cpif.setDbName(tenant.getCompanyDatabase().getName());
				cpif.setId(tenant.getCompanyDatabase().getId());
				dbs.getCompanyDBs().add(cpif);
			}
			ret = dbs.getCompanyDBs().size() > 0;
		}
		
		XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
		
		return ret;
	}

	@Override
	public void TenantAdded(int tenantId) {
		CompanyDatabase company = SldClientOD.INSTANCE.getCompanyDB(tenantId);
		
		if (AlertConfig.getInstance().isLinux()) {
			MessageMgr.INSTANCE.companyAdded(company);
		}
		AlertManager.getInstance().companyAdded(company);
		
		CompanyInfo ci = new CompanyInfo();
		ci.setDbName(company.getName());
		ci.setId(company.getId());
		DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
		// The company is appended without checking for an existing entry with the same id.
		dbs.getCompanyDBs().add(ci);
		XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
	}

	@Override
	public void tenantRemoved(int tenantId) {
		if (AlertConfig.getInstance().isLinux()) {
			MessageMgr.INSTANCE.companyRemoved(tenantId);
		}
		AlertManager.getInstance().companyRemoved(tenantId);
		
		DatabaseSettings dbs = XmlConfigMgr.INSTANCE.getSettings(DatabaseSettings.class);
		// Every entry with this id is removed, not just the first.
		Iterator<CompanyInfo> iterator = dbs.getCompanyDBs().iterator();
		while (iterator.hasNext()) {
			CompanyInfo ci = iterator.next();
			if (ci.getId() == tenantId) {
				iterator.remove();
			}
		}
		XmlConfigMgr.INSTANCE.setSettings(dbs, DatabaseSettings.class);
	}

	@Override
	public void run() {
		try {
			if (AlertConfig.getInstance().isLinux()) {
				// Status sent to SLD: 0 ok, 1 no SMTP host, 2 login failed with no username or
				// password set, 3 server unreachable, 4 login failed with credentials set.
				int status = 0;
				
				MailerSettings ms = XmlConfigMgr.INSTANCE.getSettings(MailerSettings.class);
				if (StringUtils.isBlank(ms.getSmtpHost())) {
					status = 1;//not configured
				} else {
					boolean hasUnP = StringUtils.isNotBlank(ms.getUsername()) && StringUtils.isNotBlank(ms.getPassword());
					SmtpConnectionStatus ret = SmtpClient.INSTANCE.testConnection(ms);
					if ("ok".equalsIgnoreCase(ret.getStatus())) {//ok
						status = 0;
					} else if ("Username or password is incorrect.".equalsIgnoreCase(ret.getDescription())) {//not authenticated
						status = hasUnP ? 4 : 2;
					} else if ("Cannot connect to SMTP server.".equalsIgnoreCase(ret.getDescription())) {//wrong address configured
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
