package com.sap.sbo.od.sld;

import com.sap.sbo.mailer.util.DeploymentMode;
import com.sap.sbo.od.sld.binding.CompanyDatabase;
import com.sap.sbo.od.sld.binding.ServiceUnit;
import com.sap.sbo.od.sld.binding.Tenant;
import com.sap.sbo.odatathinclient.ODataClientManager;
import com.sap.sbo.odatathinclient.ODataClientManagerFactory;
import com.sap.sbo.odatathinclient.format.FormatType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hosted-mode (OD) SLD client of the job service. It finds this job service's registration
 * (JobServices, by address), the service unit bound to it with the common database and tenants,
 * and reports the mailer's status there. startMonitoring polls the SLD and tells the listener of
 * changes.
 */
public enum SldClientOD {
	INSTANCE;

	private static final Logger logger = LoggerFactory.getLogger(SldClientOD.class);

	/** Time between two looks of the monitoring at the SLD. */
	static long pollMillis = 60 * 1000;

	private volatile String mailerAddress;
	private volatile ODataClientManager client;
	private volatile SldClientODListener listener;
	private Thread monitor;
	/** The company database of each tenant seen in the bound service unit, kept after the tenant left it. */
	private final Map<Integer, CompanyDatabase> seenCompanies = new ConcurrentHashMap<Integer, CompanyDatabase>();

	public void setMailerAddress(String address) {
		mailerAddress = address;
	}

	/** Connects to the SLD the deployment names, logging on with its service token. */
	public void setSLDInfo(DeploymentMode mode) {
		client = ODataClientManagerFactory.getLoginRequiredODataClientManager(mode.getSLDAddress(), FormatType.VERBOSE_JSON,
				new ServiceTokenLoginModule(mode.getServicePass()));
	}

	public void setSldClientODListener(SldClientODListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the ID of this job service's registration on the SLD; 0 when there is none, -1 when
	 *         the SLD cannot be asked
	 */
	public int getMailerId() {
		try {
			return registration();
		} catch (Exception e) {
			logger.error("Cannot read the job service registration from the SLD", e);
			return -1;
		}
	}

	/** @return the service unit bound to this job service, with its common database and tenants; or null */
	public ServiceUnit getBindedServiceUnit() {
		try {
			return bindedServiceUnit();
		} catch (Exception e) {
			logger.error("Cannot read the service unit from the SLD", e);
			return null;
		}
	}

	/**
	 * @return the company database of the tenant; for a tenant the SLD no longer has, the one it had
	 *         when last seen in the bound service unit; else null
	 */
	public CompanyDatabase getCompanyDB(int tenantId) {
		try {
			return client.getEntity("Tenants(" + tenantId + ")", Tenant.class).getCompanyDatabase();
		} catch (Exception e) {
			CompanyDatabase seen = seenCompanies.get(tenantId);
			if (seen == null) {
				logger.error("Cannot read tenant " + tenantId + " from the SLD", e);
			} else {
				logger.info("Tenant " + tenantId + " is gone from the SLD; its company database was " + seen.getName());
			}
			return seen;
		}
	}

	/** @return the root of the shared folder of the bound service unit (\\server\share), or null */
	public String getSharedFolder() {
		try {
			int id = registration();
			return id <= 0 ? null : (String) client.getEntity("JobServices(" + id + ")/ServiceUnit", Map.class).get("SharedFolder");
		} catch (Exception e) {
			logger.error("Cannot read the shared folder from the SLD", e);
			return null;
		}
	}

	/**
	 * Sets the Status of this job service's registration: 0 ok, 1 no SMTP host, 2 the SMTP server
	 * asks for a login but none is set, 3 the SMTP server cannot be reached, 4 it rejects the
	 * credentials.
	 */
	public void reportMailerStatus(int status) {
		try {
			int id = registration();
			if (id <= 0) {
				logger.error("Cannot report the mailer status: no job service registration on the SLD");
				return;
			}
			Map<String, Object> service = client.getEntity("JobServices(" + id + ")", Map.class);
			service.remove("__metadata");
			service.put("Status", status);
			client.updateEntity("JobServices(" + id + ")", service);
		} catch (Exception e) {
			logger.error("Cannot report the mailer status to the SLD", e);
		}
	}

	/**
	 * Starts a daemon thread that looks at the SLD every pollMillis: a new service unit gives
	 * suChanged, otherwise each tenant that joined gives TenantAdded and each that left
	 * tenantRemoved. A look that fails is skipped. A later start replaces the running monitor, which
	 * then begins again from its first look.
	 */
	public synchronized void startMonitoring() {
		if (monitor != null) {
			monitor.interrupt();
		}
		monitor = new Thread(new Runnable() {
			@Override
			public void run() {
				monitor();
			}
		}, "sld-od-monitor");
		monitor.setDaemon(true);
		monitor.start();
	}

	/** Stops the monitor that startMonitoring started; no event fires after it. */
	public synchronized void stopMonitoring() {
		if (monitor != null) {
			monitor.interrupt();
			monitor = null;
		}
	}

	private void monitor() {
		int serviceUnit = -1;
		Set<Integer> tenants = null;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				ServiceUnit su = bindedServiceUnit();
				int newServiceUnit = su == null || su.getId() == null ? 0 : su.getId();
				Set<Integer> newTenants = new HashSet<Integer>();
				if (su != null && su.getTenants() != null) {
					for (Tenant tenant : su.getTenants()) {
						newTenants.add(tenant.getId());
					}
				}
				int oldServiceUnit = serviceUnit;
				Set<Integer> oldTenants = tenants;
				serviceUnit = newServiceUnit;
				tenants = newTenants;
				SldClientODListener l = Thread.currentThread().isInterrupted() ? null : listener;
				if (l != null && oldTenants != null && oldServiceUnit != newServiceUnit) {
					fire(new Runnable() {
						@Override
						public void run() {
							l.suChanged(oldServiceUnit, newServiceUnit);
						}
					});
				} else if (l != null && oldTenants != null) {
					for (Integer id : newTenants) {
						if (!oldTenants.contains(id)) {
							fire(new Runnable() {
								@Override
								public void run() {
									l.TenantAdded(id);
								}
							});
						}
					}
					for (Integer id : oldTenants) {
						if (!newTenants.contains(id)) {
							fire(new Runnable() {
								@Override
								public void run() {
									l.tenantRemoved(id);
								}
							});
						}
					}
				}
			} catch (Exception e) {
				logger.error("SLD monitoring failed", e);
			}
			try {
				Thread.sleep(pollMillis);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** A failing listener loses only that event. */
	private static void fire(Runnable event) {
		try {
			event.run();
		} catch (RuntimeException e) {
			logger.error("Handling an SLD change failed", e);
		}
	}

	/** @return the registration's ID, 0 when there is none; throws when the SLD cannot be asked */
	private int registration() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("$filter", "Address eq '" + String.valueOf(mailerAddress).replace("'", "''") + "'");
		List<Map> services = client.query("JobServices", params, Map.class);
		return services.isEmpty() ? 0 : ((Number) services.get(0).get("ID")).intValue();
	}

	/** @return null when none is bound; throws when the SLD cannot be asked */
	private ServiceUnit bindedServiceUnit() {
		int id = registration();
		if (id <= 0) {
			return null;
		}
		Map<String, Object> service = client.getEntity("JobServices(" + id + ")", Map.class);
		if (service.get("ServiceUnitID") == null) {
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("$expand", "Tenants");
		ServiceUnit su = client.getEntity("ServiceUnits(" + ((Number) service.get("ServiceUnitID")).intValue() + ")", params, ServiceUnit.class);
		if (su.getTenants() != null) {
			for (Tenant tenant : su.getTenants()) {
				if (tenant.getId() != null && tenant.getCompanyDatabase() != null) {
					seenCompanies.put(tenant.getId(), tenant.getCompanyDatabase());
				}
			}
		}
		return su;
	}
}
