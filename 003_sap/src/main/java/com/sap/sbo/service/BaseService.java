/*
 * Drives a service through STOPPED, STARTING, RUNNING and STOPPING, with subclasses doing the real
 * work in onStart and onStop. start and stop act only from a settled status and set a transitional
 * status while the hook runs. They then land on the new or previous status, depending on the
 * hook's result or exception, and return an OperationStatus.
 */
package com.sap.sbo.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseService {
	
	private static final String SERVICE_STARTED = "Service is already running";
	private static final String SERVICE_STOPPED = "Service is already stopped";
	private static final String SERVICE_INCORRECT_STATUS = "Service currently is ";
	
	/**
	 * Volatile so that a status set on the asyncStart thread is seen by other threads; begins
	 * STOPPED.
	 */
	private volatile ServiceStatus status = ServiceStatus.STOPPED;
	
	private Logger logger = LoggerFactory.getLogger(BaseService.class);
	
	public OperationStatus start() {
		if (getStatus() == ServiceStatus.STOPPED) {
			setStatus(ServiceStatus.STARTING);
			try {
				// A failed result and a thrown exception both restore STOPPED, so start can be
				// retried.
				OperationStatus ret = onStart();
				if (ret.getSucceed() == true) {
					setStatus(ServiceStatus.RUNNING);
					logger.info("Service is running");
				}
				else {
					setStatus(ServiceStatus.STOPPED);
					logger.error("Service start failed");
				}
				return ret;
			} catch (Exception e) {
				setStatus(ServiceStatus.STOPPED);
				logger.error("Service start failed exception "+e.getMessage(), e);
				return new OperationStatus(false, e.getMessage());
			}
		}
		else if (getStatus() == ServiceStatus.RUNNING) {
			// Starting a running service counts as success; a transitional status such as STOPPING
			// gives failure.
			return new OperationStatus(true, SERVICE_STARTED);
		}
		else {
			return new OperationStatus(false, SERVICE_INCORRECT_STATUS+getStatus().getDescription());
		}
	}
	
	public void asyncStart() {
		// The result of start is discarded here, so callers must poll getStatus or isRunning.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaseService.this.start();
			}
		}).start();;
	}
	
	public OperationStatus stop() {
		
		if (getStatus() == ServiceStatus.RUNNING) {
			setStatus(ServiceStatus.STOPPING);
			try {
				OperationStatus ret = onStop();
				if (ret.getSucceed() == true) {
					setStatus(ServiceStatus.STOPPED);
					logger.info("Service is stopped");
				}
				else {
					setStatus(ServiceStatus.RUNNING);
					logger.error("Service stop failed");
				}
				return ret;
			} catch (Exception e) {
				setStatus(ServiceStatus.RUNNING);
				logger.error("Service stop exception "+e.getMessage(), e);
				return new OperationStatus(false, e.getMessage());
			}
		}
		else if (getStatus() == ServiceStatus.STOPPED) {
			return new OperationStatus(true, SERVICE_STOPPED);
		}
		else {
			return new OperationStatus(false, SERVICE_INCORRECT_STATUS+getStatus().getDescription());
		}
	}
	
	public void restart() {
		// If stop fails the service stays RUNNING, and start then only reports that it is already
		// running.
		stop();
		start();
	}
	
	public ServiceStatus getStatus() {
		return status;
	}
	
	public boolean isRunning() {
		return status == ServiceStatus.RUNNING;
	}
	
	private void setStatus(ServiceStatus status) {
		this.status = status;
	}
	
	abstract public OperationStatus onStart();
	
	abstract public OperationStatus onStop();

}
