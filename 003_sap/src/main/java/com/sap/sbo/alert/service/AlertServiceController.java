/*
 * Exposes the alert service over JAX-RS under /controller: starting and stopping it, reporting its
 * status and platform, reading and saving alert settings, and reading one schedule job worker's
 * status. Each call goes to the AlertManager or AlertConfig singletons or to the XML configuration
 * manager, so every request works on the same shared state.
 */
package com.sap.sbo.alert.service;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.service.OperationStatus;
import com.sap.sbo.service.ServiceStatus;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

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
  @Produces(MediaType.APPLICATION_JSON)
  public OperationStatus start() {
    return AlertManager.getInstance().start();
  }

  @POST
  @Path("/stop")
  @Produces(MediaType.APPLICATION_JSON)
  public OperationStatus stop() {
    return AlertManager.getInstance().stop();
  }

  @GET
  @Path("/status")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceStatus getStatus() {
    return AlertManager.getInstance().getStatus();
  }

  @GET
  @Path("/isLinuxInstallation")
  @Produces(MediaType.APPLICATION_JSON)
  public boolean isLinuxInstallation() {
    return AlertConfig.getInstance().isLinux();
  }

  @GET
  @Path("/getAlertSettings")
  @Produces(MediaType.APPLICATION_JSON)
  public AlertSettings getAlertSettings() {
    return configMgr.getSettings(AlertSettings.class);
  }

  @GET
  @Path("/getJobStatus")
  public String getJobStatus(@DefaultValue("") @QueryParam("company") String company) {
    return AlertManager.getInstance().getJobWorkerStatus(company);
  }
  
  @POST
  @Path("/setAlertSettings")
  @Produces(MediaType.APPLICATION_JSON)
  public void setAlertSettings(AlertSettings as) {
    //restart when sbousername change
    String currentSBOUser = configMgr.getSettings(AlertSettings.class).getSboUser();
    // Settings are stored only when the SBO user differs from the saved one, so a request that
    // changes other fields alone writes nothing. A running service is then stopped and started
    // again so its workers pick up the new user.
    if (!currentSBOUser.equals(as.getSboUser())) {
      configMgr.setSettings(as, AlertSettings.class);
      if (AlertManager.getInstance().isRunning()) {
        stop();
        start();
      }
    }
  }
  
 
}
