/*
 * Plain holder for one private message log entry with id, owner, from, to, message text and date,
 * matching the columns named in IMPLogTableField. Setters store values as given, including null
 * and the caller's own Date object.
 */
package com.sap.sbo.imbo;

import java.util.Date;

public class PrivateMsgLogBean {
	private int m_id;
	private String m_owner;
	private String m_from;
	private String m_to;
	private String m_msg;
	private Date m_date;

	public int getId() {
		return m_id;
	}

	public void setId(int val) {
		m_id = val;
	}

	public String getOwner() {
		return m_owner;
	}

	public void setOwner(String val) {
		m_owner = val;
	}

	public String getFrom() {
		return m_from;
	}

	public void setFrom(String val) {
		m_from = val;
	}

	public String getTo() {
		return m_to;
	}

	public void setTo(String val) {
		m_to = val;
	}

	public String getMsg() {
		return m_msg;
	}

	public void setMsg(String val) {
		m_msg = val;
	}

	public Date getDate() {
		return m_date;
	}

	public void setDate(Date val) {
		m_date = val;
	}
}
