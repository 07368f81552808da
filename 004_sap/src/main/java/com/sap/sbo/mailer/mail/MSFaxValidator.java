/*
 * Tracks one sent fax after sending: it holds its own copy of the job IDs plus the subject and
 * recipient name, and removes IDs by index as they are handled. handleTask, the listener callback,
 * is implemented natively. Fax settings are read from the XML configuration on each call.
 * Notification text is chosen by a numeric message status.
 */
package com.sap.sbo.mailer.mail;

import com.sap.sbo.mailer.setting.ConfigMgr;
import com.sap.sbo.mailer.setting.FaxSettings;
import com.sap.sbo.mailer.util.XmlConfigMgr;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 有提供 set/ get 串接相關訊息的服務
 *
 */
public class MSFaxValidator extends BaseValidator implements MsgTaskListener {
	private Logger logger = LoggerFactory.getLogger(MSFaxValidator.class);
	
	private String m_subject;
	private String m_nameTo;
	ArrayList<String> m_jobIDList = null;
	private String m_faxServer = null;
	
	private ConfigMgr configMgr = XmlConfigMgr.INSTANCE;
	
	@Override
	public native void handleTask(boolean blnStart);
	
	/* 透過 set 直接複製一份 */
	public void setJobIDArray(ArrayList<String> jobIDList) {
		// The list is copied, so removals here leave the sender's list unchanged.
		this.m_jobIDList = new ArrayList<String>(jobIDList);
	}
	
	public ArrayList<String> getJobIDArray() {
		return this.m_jobIDList;
	}
	
	public int getJobIDArrayLength() {
		return this.m_jobIDList.size();
	}
	
	/**
	 * Returns an empty string instead of throwing when the index is out of range.
	 */
	public String getNthJobID(int i) {
		if (i >= 0 && i < this.m_jobIDList.size()) {
			return this.m_jobIDList.get(i);
		} else {
			logger.error("getNthJobID failed: invalid index " + Integer.toString(i));
			return "";
		}
	}
	
	/**
	 * Removing shifts later IDs down by one, so callers walking the list must not advance the
	 * index after a removal.
	 */
	public void removeNthJobID(int i) {
		if (i >= 0 && i < this.m_jobIDList.size()) {
			this.m_jobIDList.remove(i);
		} else {
			// Out-of-range indices are logged and ignored, leaving the list unchanged.
			logger.error("getNthJobID failed: invalid index " + Integer.toString(i));
		}
	}
	
	public void setSubject(String subject) {
		this.m_subject = subject;
	}
	
	public String getSubject() {
		return this.m_subject;
	}
	
	public void setNameTo(String nameTo) {
		this.m_nameTo = nameTo;
	}
	
	public String getNamtTo() {
		return this.m_nameTo;
	}
	
	private String getFaxServer() {
		this.m_faxServer = configMgr.getSettings(FaxSettings.class).getFaxServer();		
		return this.m_faxServer;
	}
	
	private boolean getSendErrNotification() {
		return configMgr.getSettings(FaxSettings.class).getSendErrNotification();
	}
	
	private boolean getSendSucNotification() {
		return configMgr.getSettings(FaxSettings.class).getSendSucNotification();
	}
	
	public void setMsgTaskKillOnNextExec(boolean reschedule) {
		// Passes the flag unchanged to the task returned by getMagTask.
		this.getMagTask().setKillAfterNextCall(reschedule);
	}
	
	public void sendNotificationMsg(short msgStatus) {
		sendNotificationMsg(this.getNotificationMsgSubject(), this.getNotificationMsgBody(msgStatus));
	}
	
	protected String getNotificationMsgSubject() {
		return "SBO Mailer message status update";
	}
	
	private boolean isNoResponse() {
		// 30 * 60 * 1000 = 1,800,000 ms, so this is true once more than 30 minutes have passed
		// since m_CreatedTick.
		if ((System.currentTimeMillis() - this.m_CreatedTick) > 30 * 60 * 1000) {
			return true;
		}
		return false;
	}
	
	protected String getNotificationMsgBody(short msgStatus) {
		String template = "";
		String msgBody = "";
		// Status 4 reports failure, 3 success and 203 an untraceable result. Any other value
		// returns an empty body.
		switch (msgStatus) {
			case 4: {
				template = "The fax message titled: %s\r\nsent to: %s\r\nhas failed, the returned error was :%d.";
				// The error code in the text is always the literal -1 passed here.
				msgBody = String.format(template, this.m_subject, this.m_nameTo, -1);
				break;
			}
			case 3: {
				template = "The fax message titled: %s\r\nsent to: %s\r\nhas been sent successfully.";
				msgBody = String.format(template, this.m_subject, this.m_nameTo);
				break;
			}
			case 203: {
				template = "The Service could not trace a proper return status for the message titled: %s\r\nsent to: %s.";
				msgBody = String.format(template, this.m_subject, this.m_nameTo);
				break;
			}
			default: {
				
			}
		}
		return msgBody;
	}
}
