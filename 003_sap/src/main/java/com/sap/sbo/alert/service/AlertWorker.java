/*
 * Triggers alerts on the Service Layer for one company and user, each time it is run. A run does
 * nothing once the alert scheduler is shut down. Otherwise it logs in if no login is held, then
 * calls TriggerAlert. Login on Linux outside hosting mode uses an impersonation session from
 * SLDClientCreator; every other case uses a login token. The login state is kept in hasLogon
 * between runs, and exceptions are only logged.
 */
package com.sap.sbo.alert.service;

import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.servicelayerclient.ServiceLayerClient;
import com.sap.sbo.sldclient.SLDClientCreator;

import org.apache.cxf.common.util.StringUtils;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertWorker  implements Runnable
{
	private ServiceLayerClient slClient;
	private String company;
	private String user;
	private String server;
	private Boolean hasLogon = false;
	
	protected final static Logger logger = LoggerFactory.getLogger(AlertWorker.class);
	public AlertWorker(String server,String company,String user,String serviceLayerUrl)
	{
		this.server = server;
		this.company = company;
		this.user = user;
		slClient = new ServiceLayerClient(serviceLayerUrl);
	}
	
	private boolean LoginServiceLayer()
	{
		if(AlertConfig.getInstance().isLinux() && !DeploymentMode.INSTANCE.isHosting())
			return LoginLinuxSL();
		else
			return LoginWindowsSL();
	}
	
	private boolean LoginWindowsSL()
	{
		return slClient.Login(this.company,this.user, AlertUtils.getLoginTokenForUser(this.company, this.user));
	}
	
	private boolean LoginLinuxSL()
	{
		
		String sldSession = SLDClientCreator.generateImpersoanteSession(server, company, user);
		// No session means no login is tried, and the caller stores false in hasLogon.
		if(StringUtils.isEmpty(sldSession))
			return false;
		return slClient.LoginSAML(sldSession,  this.company,this.user);
	}
	@Override
	public void run() {
		try {
			if(AlertManager.getInstance().getAlertScheduler().isShutdown())
				return ;
			if(!hasLogon)
			{
				hasLogon = LoginServiceLayer();
			}
			if(hasLogon)
			{
				int res = slClient.TriggerAlert();
				//Need Login again.
				if(HttpStatus.SC_UNAUTHORIZED == res)
				{
					// A failed re-login leaves hasLogon false, so the next run logs in again
					// before it triggers.
					hasLogon = LoginServiceLayer();
					if(hasLogon)
						slClient.TriggerAlert();
				}
			}
		} catch (Exception e) {
			logger.error("TriggerAlert failed.",e);
		}

	}

}
