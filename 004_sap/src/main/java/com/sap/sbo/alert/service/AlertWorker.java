package com.sap.sbo.alert.service;

import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.servicelayerclient.ServiceLayerClient;
import com.sap.sbo.sldclient.SLDClientCreator;

import org.apache.cxf.common.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertWorker implements Runnable {
	private ServiceLayerClient slClient;
	private String company;
	private String user;
	private String server;
	private Boolean hasLogon = false;

	protected static final Logger logger = LoggerFactory
			.getLogger(AlertWorker.class);

	public AlertWorker(String server, String company, String user,
			String serviceLayerUrl) {
		this.server = server;
		this.company = company;
		this.user = user;
		slClient = new ServiceLayerClient(serviceLayerUrl);
	}

	private boolean LoginServiceLayer() {
		if (AlertConfig.getInstance().isLinux() && !DeploymentMode.INSTANCE.isHosting()) {
			return LoginLinuxSL();
		} else {
			return LoginWindowsSL();
		}
	}

	private boolean LoginWindowsSL() {
		return slClient.Login(company, user,
				AlertUtils.getLoginTokenForUser(company, user));
	}

	private boolean LoginLinuxSL() {
		String sldSession = SLDClientCreator.generateImpersoanteSession(server,
				company, user);
		if (StringUtils.isEmpty(sldSession)) {
			return false;
		} else {
			return slClient.LoginSAML(sldSession, company, user);
		}
	}

	@Override
	public void run() {
		try {
			if (!hasLogon) {
				hasLogon = LoginServiceLayer();
			}
			if (hasLogon) {
				// Session expired: log in again and retry once
				if (401 == slClient.TriggerAlert()) {
					LoginServiceLayer();
					slClient.TriggerAlert();
				}
			}
		} catch (Exception e) {
			logger.error("TriggerAlert failed.", e);
		}
	}
}
