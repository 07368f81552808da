package com.sap.sbo.alert.service;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.od.sld.binding.CompanyDatabase;
import com.sap.sbo.service.BaseService;
import com.sap.sbo.service.OperationStatus;
import com.sap.sbo.service.ServiceStatus;
import com.sap.sbo.servicelayer.ServiceLayerConfig;
import com.sap.sbo.sldclient.model.CompanyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager extends BaseService {

	private static AlertManager instance = null;

	private static final OperationStatus ERROR_DB_NOTCONFIGURE = new OperationStatus(
			false, "Database Server is not configured");

	private volatile ScheduledExecutorService scheduler = null;
	private Logger logger = LoggerFactory.getLogger(AlertManager.class);
	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
	// keep the scheduled workers, to remove them from the scheduler
	private HashMap<String, ScheduledFuture<?>> scheduleWokers = new HashMap<String, ScheduledFuture<?>>();

	private HashMap<String, AlertWorker> alertWorkers = new HashMap<String, AlertWorker>();

	public static AlertManager getInstance() {
		if (instance == null) {
			synchronized (AlertManager.class) {
				if (instance == null) {
					instance = new AlertManager();
				}
			}
		}

		return instance;
	}

	private AlertManager() {

	}

	@Override
	public OperationStatus onStart() {
		// Re-load the configuration before starting the alert service,
		// so that recent modifications are taken into account.
		AlertConfig.getInstance().reload();
		ServiceLayerConfig.getInstance().reload();

		String dbServer = configMgr.getSettings(DatabaseSettings.class)
				.getServerName();
		if ((dbServer == null) || dbServer.isEmpty()) {
			logger.error("Database Server is empty");
			return ERROR_DB_NOTCONFIGURE;
		}

		OperationStatus status = ServiceLayerConfig.getInstance()
				.prepareServiceLayer();
		if (!status.getSucceed()) {
			logger.error("Prepare ServiceLayer failed");
			return status;
		}

		String serviceLayerUrl = ServiceLayerConfig.getInstance()
				.getServiceLayerUrl();
		scheduler = Executors.newScheduledThreadPool(AlertConfig
				.getInstance().getAlertThreadPoolSize());
		scheduleWokers.clear();
		alertWorkers.clear();
		DatabaseSettings dbs = configMgr.getSettings(DatabaseSettings.class);
		List<CompanyInfo> cpList = dbs.getCompanyDBs();
		String sboUser = configMgr.getSettings(AlertSettings.class).getSboUser();

		for (CompanyInfo ci : cpList) {
			AlertWorker worker = new AlertWorker(dbs.getServerName(),
					ci.getDbName(), sboUser, serviceLayerUrl);
			alertWorkers.put(ci.getId() > 0 ? String.valueOf(ci.getId())
					: ci.getDbName(), worker);
			ScheduledFuture<?> scheduleworker = scheduler
					.scheduleWithFixedDelay(worker, 0, AlertConfig
							.getInstance().getAlertWorkerInterval(),
							TimeUnit.SECONDS);
			scheduleWokers.put(
					ci.getId() > 0 ? String.valueOf(ci.getId()) : ci.getDbName(),
					scheduleworker);

		}
		logger.info("Alert service start succeed");
		return OperationStatus.SUCCESS;
	}

	@Override
	public OperationStatus onStop() {
		scheduler.shutdown();
		try {
			if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
				scheduler.shutdownNow();
				if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
					logger.error("Pool did not terminate");
				}
			}
		} catch (InterruptedException ie) {
			scheduler.shutdownNow();
			Thread.currentThread().interrupt();
		}
		logger.info("Alert service stop succeed");
		return OperationStatus.SUCCESS;
	}

	public void companyAdded(CompanyDatabase cd) {
		if (this.getStatus() != ServiceStatus.RUNNING) {
			logger.info("companyAdded : alert is not running ");
			return;
		}
		logger.info("alert companyAdded: " + cd.getId());
		String idStr = String.valueOf(cd.getId());
		if (scheduleWokers.containsKey(idStr)) {
			logger.info("alert company already exist.");
		} else {
			DatabaseSettings dbs = configMgr
					.getSettings(DatabaseSettings.class);
			String sboUser = configMgr.getSettings(AlertSettings.class)
					.getSboUser();
			String serviceLayerUrl = ServiceLayerConfig.getInstance()
					.getServiceLayerUrl();
			AlertWorker worker = new AlertWorker(dbs.getServerName(),
					cd.getName(), sboUser, serviceLayerUrl);
			alertWorkers.put(
					cd.getId() > 0 ? String.valueOf(cd.getId()) : cd.getName(),
					worker);
			ScheduledFuture<?> scheduleworker = scheduler
					.scheduleWithFixedDelay(worker, 0, AlertConfig
							.getInstance().getAlertWorkerInterval(),
							TimeUnit.SECONDS);
			scheduleWokers.put(
					cd.getId() > 0 ? String.valueOf(cd.getId()) : cd.getName(),
					scheduleworker);
		}
	}

	public void companyRemoved(int companyId) {
		if (this.getStatus() != ServiceStatus.RUNNING) {
			logger.info("companyRemoved : alert is not running ");
			return;
		}
		logger.info("alert companyRemoved: " + companyId);
		String idStr = String.valueOf(companyId);
		if (scheduleWokers.containsKey(idStr)) {
			scheduleWokers.get(idStr).cancel(false);
			scheduleWokers.remove(idStr);
			alertWorkers.remove(idStr);
		}
	}

	public static void main(String[] args) {
		getInstance().start();

		try {
			Thread.sleep(300000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		getInstance().stop();
	}
}
