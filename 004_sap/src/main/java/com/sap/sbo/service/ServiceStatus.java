/*
 * Lists the lifecycle states a controlled service can report, and gives each one a lowercase text
 * description.
 */
package com.sap.sbo.service;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public enum ServiceStatus {
	STOPPED, STARTING, RUNNING, STOPPING, ERROR;

	public String getDescription() {
		switch (this) {
		case STOPPED:
			return "stopped";
		case STARTING:
			return "starting";
		case RUNNING:
			return "running";
		case STOPPING:
			return "stopping";
		case ERROR:
			return "error";
		default:
			return "unknown";
		}
	}
}
