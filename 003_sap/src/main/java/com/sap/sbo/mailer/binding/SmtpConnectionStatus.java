package com.sap.sbo.mailer.binding;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of an SMTP connection test: status is "ok" or "failed"; a failure carries a description
 * and the cause's message as trace.
 */
@XmlRootElement
public class SmtpConnectionStatus {

	private String status;
	private String description;
	private String trace;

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

	public String getTrace() {
		return trace;
	}

	public void setTrace(String trace) {
		this.trace = trace;
	}
}
