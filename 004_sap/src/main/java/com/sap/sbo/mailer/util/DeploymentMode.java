/*
 * Singleton that reports whether the service runs in hosting mode and supplies the SLD address and
 * service credentials. On Windows it reads the registry, and otherwise it reads the SLDInfo
 * parser, which must be assigned before these methods are called.
 */
package com.sap.sbo.mailer.util;

import com.sap.businessone.saml2.sp.configuration.B1LocalMachineParser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DeploymentMode {

	INSTANCE;
	public B1LocalMachineParser SLDInfo;

	protected static final Logger logger = LoggerFactory.getLogger(DeploymentMode.class);

	
	public boolean isHosting() {
		boolean isHosting = false;
		if (OsUtils.isWindows()) {
			// Hosting applies only when the registry value is exactly 1.
			int val = RegUtils.regQueryInt(0, "SAP Manage", "Hosting");
			isHosting = (val == 1);
		} else {
			// Off Windows, a blank service user is taken to mean hosting.
			isHosting = StringUtils.isBlank(SLDInfo.getServiceUser());
		}
		return isHosting;
	}

	public String getSLDAddress() {
		if (OsUtils.isWindows() && isHosting()) {
			return RegUtils.regQuery(0, "SAP Manage", "SLDAddress").replaceAll("sld\\.svc", "sld0100.svc");
		} else {
			if (SLDInfo != null) {
				return SLDInfo.getSLDAddress() + "/sld/sld0100.svc";
			}
			
		}
		// Reached only when the hosting registry branch is not taken and SLDInfo is null, so
		// callers receive an empty string.
		logger.error("get SLD Address failed");
		return "";
	}
	
	public String getServiceUser() {
		if (SLDInfo != null) {
			return SLDInfo.getServiceUser();
		}
		logger.error("getServiceUser failed");
		return "";
	}
	
	public String getServicePass() {
		if (SLDInfo != null) {
			return SLDInfo.getServiceUserPass();
		}
		logger.error("getServiceUser failed");
		return "";
		
	}
}
