/*
 * Holds fax server settings as a JAXB-mapped bean: a server address, a server type and three
 * notification flags. Each value has a getter and setter pair, and clone copies all five values
 * into a new instance.
 */
package com.sap.sbo.mailer.setting;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML form of this object is read and written under the root element name faxSettings.
 */
@XmlRootElement(name = "faxSettings")
public class FaxSettings {
	
	public void setFaxServer(String faxServer) {
		this.faxServer = faxServer;
	}
	
	public String getFaxServer() {
		return faxServer;
	}
	
	public void setFaxServerType(String faxServerType) {
		this.faxServerType = faxServerType;
	}
	
	public String getFaxServerType() {
		return faxServerType;
	}
	
	public void setSendErrNotification(boolean sendErrNotification) {
		this.sendErrNotification = sendErrNotification;
	}
	
	public boolean getSendErrNotification() {
		return sendErrNotification;
	}
	
	public void setSendSucNotification(boolean sendSucNotification) {
		this.sendSucNotification = sendSucNotification;
	}
	
	public boolean getSendSucNotification() {
		return sendSucNotification;
	}
	
	public void setSendNotificationByInternalMail(boolean sendNotificationByInternalMail) {
		this.sendNotificationByInternalMail = sendNotificationByInternalMail;
	}
	
	public boolean getSendNotificationByInternalMail() {
		return sendNotificationByInternalMail;
	}
	
	/**
     * Fax Server Address
     */
    private String faxServer;
    
    /**
     * fax server type
     */
    private String faxServerType;
    
    /**
     * send error notification
     */
    private boolean sendErrNotification;
    
    /**
     * send success notification
     */
    private boolean sendSucNotification;
    
    /**
     * send notification by internal mail
     */
    private boolean sendNotificationByInternalMail;
    
    /**
     * Builds the copy through the setters instead of calling super.clone(), so no
     * CloneNotSupportedException can arise even though the class does not implement Cloneable. The
     * two strings are shared with the original, which is harmless because String is immutable.
     */
    public FaxSettings clone() {
    	FaxSettings fs = new FaxSettings();
    	fs.setFaxServer(faxServer);
    	fs.setFaxServerType(faxServerType);
    	fs.setSendErrNotification(sendErrNotification);
    	fs.setSendSucNotification(sendSucNotification);
    	fs.setSendNotificationByInternalMail(sendNotificationByInternalMail);
    	return fs;
    }
    
}
