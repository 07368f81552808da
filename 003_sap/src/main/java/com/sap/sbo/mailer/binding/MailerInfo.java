/*
 * A JAXB root-element bean, named mailerInfo by default, that carries a version, an OS name, a
 * hosting flag and a user through plain getters and setters, with no checks on any value.
 */
package com.sap.sbo.mailer.binding;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MailerInfo {

	private String version;
	private String os;
	private boolean hosting;
	private String user;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public boolean isHosting() {
		return hosting;
	}

	public void setHosting(boolean hosting) {
		this.hosting = hosting;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
