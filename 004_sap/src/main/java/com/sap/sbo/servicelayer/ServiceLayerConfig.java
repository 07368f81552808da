/*
 * Gives a lazily created, process-wide object for finding and preparing the service layer. It
 * picks the implementation once: ServiceLayerConfigForHANA when AlertConfig reports Linux,
 * otherwise ServiceLayerConfigForMSSQL.
 */
package com.sap.sbo.servicelayer;

import com.sap.sbo.alert.service.AlertConfig;
import com.sap.sbo.service.OperationStatus;

public abstract class ServiceLayerConfig {
	/**
	 * Being volatile lets the double-checked locking in getInstance hand the fully built instance
	 * to other threads.
	 */
	private static volatile ServiceLayerConfig instance = null;
	
	public static ServiceLayerConfig getInstance() {
		if (instance == null) {
			synchronized (ServiceLayerConfig.class) {
				if (instance == null) {
					if(AlertConfig.getInstance().isLinux()){
						instance = new ServiceLayerConfigForHANA();
					}
					else{
						instance = new ServiceLayerConfigForMSSQL();
					}
				}
			}
		}
		return instance;
	}
	
    public abstract String getServiceLayerUrl();	
    
    public abstract OperationStatus prepareServiceLayer();
    
    public abstract void reload();
}
