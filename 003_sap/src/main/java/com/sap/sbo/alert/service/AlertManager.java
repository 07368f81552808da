/*
 * Runs two periodic tasks per company database, an alert worker and a schedule job worker, each on
 * its own scheduled thread pool, under the start and stop life cycle inherited from BaseService.
 * onStart reloads configuration, checks that a database server is set and that the service layer
 * is ready, then builds fresh pools and maps and schedules both workers for every configured
 * company. The four maps share one key per company: the id when it is positive, otherwise the
 * database name. companyAdded, companyRemoved and getJobWorkerStatus find entries by that key, and
 * onStop shuts both pools down and waits for them.
 */
package com.sap.sbo.alert.service;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.od.sld.binding.CompanyDatabase;
import com.sap.sbo.schedulejob.service.ScheduleJobWorker;
import com.sap.sbo.service.BaseService;
import com.sap.sbo.service.OperationStatus;
import com.sap.sbo.servicelayer.ServiceLayerConfig;
import com.sap.sbo.servicelayerclient.AsyncHttpClientCreator;
import com.sap.sbo.sldclient.model.CompanyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager extends BaseService {
  private static volatile AlertManager instance = null;
  /**
   * Returned from onStart when no database server name is set, before any pool is created.
   */
  private static final OperationStatus ERROR_DB_NOTCONFIGURE = new OperationStatus(false,
      "Database Server is not configured");
  private volatile ScheduledExecutorService alertScheduler = null;
  private volatile ScheduledExecutorService scheduleJobScheduler = null;
  private Logger logger = LoggerFactory.getLogger(AlertManager.class);
  private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;


  /**
   * Filled by onStart and companyAdded and emptied by the next onStart or, per company, by
   * companyRemoved, so entries remain after onStop.
   */
  private HashMap<String, AlertWorker> alertWorkers = new HashMap<String, AlertWorker>();
  private HashMap<String, ScheduleJobWorker> scheduleJobWorkers = new HashMap<String, ScheduleJobWorker>();

  // keep the scheduled workers, to remove them from the scheduler
  private HashMap<String, ScheduledFuture<?>> alertFutures = new HashMap<String, ScheduledFuture<?>>();
  private HashMap<String, ScheduledFuture<?>> scheduleJobFutures = new HashMap<String, ScheduledFuture<?>>();
  //one asyncHttpClient shared by the schedule job workers of all tenants
  private CloseableHttpAsyncClient asyncHttpClient = null;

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

  /**
   * Creates, starts and stores a new client; onStart calls it only while the field is null, so
   * later restarts reuse the same client.
   */
  private CloseableHttpAsyncClient renewHttpAsyncClient() {
    asyncHttpClient = AsyncHttpClientCreator.createAsyncClient(true);
    asyncHttpClient.start();
    return asyncHttpClient;
  }

  @Override
  public OperationStatus onStart() {
    // Re-load the configuration before starting the alert service,
    // so that recent modifications are taken into account.
    AlertConfig.getInstance().reload();
    ServiceLayerConfig.getInstance().reload();

    String dbServer = configMgr.getSettings(DatabaseSettings.class).getServerName();
    if (dbServer == null || dbServer.isEmpty()) {
      logger.error("Database Server is empty");
      return ERROR_DB_NOTCONFIGURE;
    }

    // A failed preparation is returned unchanged so the caller sees its message; nothing has been
    // scheduled at this point.
    OperationStatus status = ServiceLayerConfig.getInstance().prepareServiceLayer();
    if (!status.getSucceed()) {
      logger.error("Prepare ServiceLayer failed");
      return status;
    }

    String serviceLayerUrl = ServiceLayerConfig.getInstance().getServiceLayerUrl();

    // Both pools take AlertThreadCount from AlertConfig as their size, and the maps are cleared so
    // futures from an earlier run are dropped.
    alertScheduler = Executors.newScheduledThreadPool(AlertConfig.getInstance().getAlertThreadPoolSize());
    alertFutures.clear();
    alertWorkers.clear();

    scheduleJobScheduler = Executors.newScheduledThreadPool(AlertConfig.getInstance().getAlertThreadPoolSize());
    scheduleJobFutures.clear();
    scheduleJobWorkers.clear();

    if (asyncHttpClient == null) {
      asyncHttpClient = renewHttpAsyncClient();
    }


    DatabaseSettings dbs = configMgr.getSettings(DatabaseSettings.class);
    List<CompanyInfo> cpList = dbs.getCompanyDBs();
    String sboUser = configMgr.getSettings(AlertSettings.class).getSboUser();

    for (CompanyInfo ci : cpList) {
      runAlertTask(serviceLayerUrl, dbs, sboUser, ci);
      runScheduleJobTask(serviceLayerUrl, dbs, sboUser, ci);
    }
    logger.info("Alert service start succeed");
    return OperationStatus.SUCCESS;
  }

  private void runAlertTask(String serviceLayerUrl, DatabaseSettings dbs, String sboUser, CompanyInfo ci) {
    AlertWorker worker = new AlertWorker(dbs.getServerName(), ci.getDbName(), sboUser, serviceLayerUrl);
    // Key example: a company with id 5 is stored under "5", while one with id 0 is stored under
    // its database name.
    alertWorkers.put(ci.getId() > 0 ? String.valueOf(ci.getId()) : ci.getDbName(), worker);
    // An initial delay of 0 runs the worker at once; each later run starts the configured interval
    // after the previous one ends, so a slow run delays the next instead of overlapping it.
    ScheduledFuture<?> alertFuture =
      alertScheduler.scheduleWithFixedDelay(worker, 0, AlertConfig.getInstance().getAlertWorkerInterval(),
        TimeUnit.SECONDS);
    alertFutures.put(ci.getId() > 0 ? String.valueOf(ci.getId()) : ci.getDbName(), alertFuture);
  }

  private void runScheduleJobTask(String serviceLayerUrl, DatabaseSettings dbs, String sboUser, CompanyInfo ci) {
    ScheduleJobWorker scheduleJobWorker =
      new ScheduleJobWorker(dbs.getServerName(), ci.getDbName(), serviceLayerUrl, asyncHttpClient);
    scheduleJobWorkers.put(ci.getId() > 0 ? String.valueOf(ci.getId()) : ci.getDbName(), scheduleJobWorker);
    ScheduledFuture<?> scheduleJobFuture =
      scheduleJobScheduler.scheduleWithFixedDelay(scheduleJobWorker, 0,
        AlertConfig.getInstance().getAlertWorkerInterval(), TimeUnit.SECONDS);
    scheduleJobFutures.put(ci.getId() > 0 ? String.valueOf(ci.getId()) : ci.getDbName(), scheduleJobFuture);
  }

  @Override
  public OperationStatus onStop() {
    stopScheduler(alertScheduler);
    stopScheduler(scheduleJobScheduler);

    logger.info("Alert and sechedule job service stop succeed");
    return OperationStatus.SUCCESS;
    
  }

  /**
   * Waits up to 60 seconds for running tasks, then interrupts them and waits another 60 seconds.
   * After that it polls once a second until the pool has ended, returning early if the calling
   * thread is interrupted.
   */
  private void stopScheduler(ScheduledExecutorService scheduler) {
    if (scheduler == null) {
      logger.warn("ScheduledExecutorService instance is null");
      return;
    }
    scheduler.shutdown();
    try {
      if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
        scheduler.shutdownNow();
        if (!scheduler.awaitTermination(60, TimeUnit.SECONDS))
          logger.error("Pool did not terminate");
      }
    } catch (InterruptedException ie) {
      scheduler.shutdownNow();
      Thread.currentThread().interrupt();
    }

    // an interrupt of the caller ends the wait
    while (!scheduler.isTerminated() && !Thread.currentThread().isInterrupted()) {
      sleep(1000);
    }
  }

  /**
   * Restores the interrupt flag so the polling loop in stopScheduler sees it and stops.
   */
  private void sleep(int time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Ignored while the service is not running. The lookup key is the string form of the id, so a
   * company already present under that id is not scheduled twice.
   */
  public void companyAdded(CompanyDatabase cd) {
    if (!isRunning()) {
      logger.info("companyAdded : alert is not running ");
      return;
    }
    logger.info("alert companyAdded: " + cd.getId());
    String idStr = String.valueOf(cd.getId());

    DatabaseSettings dbs = configMgr.getSettings(DatabaseSettings.class);
    String sboUser = configMgr.getSettings(AlertSettings.class).getSboUser();
    String serviceLayerUrl = ServiceLayerConfig.getInstance().getServiceLayerUrl();

    // The CompanyInfo built from the event lets runAlertTask and runScheduleJobTask key and set up
    // the workers the same way onStart does.
    CompanyInfo ci = new CompanyInfo();
    ci.setId(cd.getId());
    ci.setDbName(cd.getName());
    if (alertFutures.containsKey(idStr)) {
      logger.info("alert company already exist.");
    } else {
      runAlertTask(serviceLayerUrl, dbs, sboUser, ci);
    }

    if (scheduleJobFutures.containsKey(idStr)) {
      logger.info("schedule job company already exist.");
    } else {
      runScheduleJobTask(serviceLayerUrl, dbs, sboUser, ci);
    }
  }

  public void companyRemoved(int companyId) {
    if (!isRunning()) {
      logger.info("companyRemoved : alert is not running ");
      return;
    }
    logger.info("alert companyRemoved: " + companyId);
    String idStr = String.valueOf(companyId);
    if (alertFutures.containsKey(idStr)) {
      // cancel(false) stops future runs but lets a run already in progress finish.
      alertFutures.get(idStr).cancel(false);
      alertFutures.remove(idStr);
      alertWorkers.remove(idStr);
    }
    if (scheduleJobFutures.containsKey(idStr)) {
      scheduleJobFutures.get(idStr).cancel(false);
      scheduleJobFutures.remove(idStr);
      scheduleJobWorkers.remove(idStr);
    }
  }

  /**
   * An unknown key, including the empty default from the controller, yields an empty string.
   */
  public String getJobWorkerStatus(String company) {
    if (scheduleJobWorkers.containsKey(company)) {
      return scheduleJobWorkers.get(company).getCurrentExecutorsStatus();
    }
    return "";
  }

  public ScheduledExecutorService getAlertScheduler() {
    return  alertScheduler;
  }
  public ScheduledExecutorService getScheduleJobScheduler() {
    return scheduleJobScheduler;
  }

  /**
   * Manual run: starts the service, lets it work for five minutes, then stops it.
   */
  public static void main(String[] args) {
    getInstance().start();

    try {
      Thread.sleep(5 * 60 * 1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    getInstance().stop();
    // the shared asynchronous client's I/O threads would keep the program running
    AsyncHttpClientCreator.safeCloseAsyncClient(getInstance().asyncHttpClient);
  }
}
