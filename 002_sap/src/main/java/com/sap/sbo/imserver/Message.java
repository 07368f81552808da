/*
 * Holds six values with plain getters and setters and no validation: an int group flag, owner id
 * and group id, from and to strings, and a Date.
 */
package com.sap.sbo.imserver;

import java.util.Date;

public class Message {
	private int m_isGrp;
	private int m_owner;
	private String m_from;
	private String m_to;
	private int m_grpId;
	/**
	 * Kept as given, so the caller and this object share the same Date instance.
	 */
	private Date m_date;
	
	public int getIsGroup() {
		return m_isGrp;
	}
	public void setIsGroup(int val) {
		this.m_isGrp = val;
	}
	public int getOwner() {
		return m_owner;
	}
	public void setOwner(int val) {
		this.m_owner = val;
	}
	public String getFrom() {
		return m_from;
	}
	public void setFrom(String val) {
		this.m_from = val;
	}
	public String getTo() {
		return m_to;
	}
	public void setTo(String val) {
		this.m_to = val;
	}
	public int getGroupId() {
		return m_grpId;
	}
	public void setGroupId(int val) {
		this.m_grpId = val;
	}
	public Date getDate() {
		return m_date;
	}
	public void setDate(Date val) {
		this.m_date = val;
	}
}
