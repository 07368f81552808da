package com.sap.sbo.mailer.binding;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Run state of the mailer ("stopped", "starting", "running", "stopping" or "error") with an
 * optional description of an error.
 */
@XmlRootElement
public class MailerStatus {

	private String status;
	private String description;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
