package com.sap.sbo.alert.service;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.service.OperationStatus;
import com.sap.sbo.service.ServiceStatus;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/controller")
public class AlertServiceController {

	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
	private Logger logger = LoggerFactory.getLogger(AlertServiceController.class);

	@Context
	HttpServletRequest itsRequest;

	@POST
	@Path("/start")
	public OperationStatus start() {
		return AlertManager.getInstance().start();
	}

	@POST
	@Path("/stop")
	public OperationStatus stop() {
		return AlertManager.getInstance().stop();
	}

	@GET
	@Path("/status")
	@Produces("application/json")
	public ServiceStatus getStatus() {
		return AlertManager.getInstance().getStatus();
	}

	@GET
	@Path("/isLinuxInstallation")
	@Produces("application/json")
	public boolean isLinuxInstallation() {
		return AlertConfig.getInstance().isLinux();
	}

	@GET
	@Path("/getAlertSettings")
	@Produces("application/json")
	public AlertSettings getAlertSettings() {
		return configMgr.getSettings(AlertSettings.class);
	}

	@POST
	@Path("/setAlertSettings")
	@Produces("application/json")
	public void setAlertSettings(AlertSettings as) {
		String currentSBOUser = configMgr.getSettings(AlertSettings.class).getSboUser();
		if(!currentSBOUser.equals(as.getSboUser())){
			configMgr.setSettings(as, AlertSettings.class);
			if (AlertManager.getInstance().getStatus() == ServiceStatus.RUNNING) {
				stop();
				start();
			}
		}
	}
}
