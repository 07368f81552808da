/*
 * Finds the service layer by asking the SLD client for the URL registered for the server named in
 * the stored DatabaseSettings. Preparing only checks that such a URL exists, and reload has no
 * cached state to refresh.
 */
package com.sap.sbo.servicelayer;

import com.sap.sbo.mailer.setting.DatabaseSettings;
import com.sap.sbo.mailer.util.XmlConfigMgr;
import com.sap.sbo.service.OperationStatus;
import com.sap.sbo.sldclient.SLDClientCreator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceLayerConfigForHANA extends ServiceLayerConfig {

	private static final OperationStatus ERROR_SL_NOTFOUND = new OperationStatus(false,
			"Service layer is not found for this database server");
	
	private Logger logger = LoggerFactory.getLogger(ServiceLayerConfigForHANA.class);
	
	@Override
	public String getServiceLayerUrl() {
		DatabaseSettings dbs = XmlConfigMgr.INSTANCE
				.getSettings(DatabaseSettings.class);		

		return SLDClientCreator.sldClient().getServiceLayerUrlByDatabase(dbs.getServerName());
	}

	@Override
	public OperationStatus prepareServiceLayer() {
		String serviceLayerUrl = getServiceLayerUrl();
		// Both null and empty count as not found, and the shared ERROR_SL_NOTFOUND status is
		// returned.
		if(serviceLayerUrl == null || serviceLayerUrl.isEmpty()){
			logger.error("service layer not found");
			return ERROR_SL_NOTFOUND;
		}
		return OperationStatus.SUCCESS;
	}

	@Override
	public void reload() {
		//nothing to do
	}

}
