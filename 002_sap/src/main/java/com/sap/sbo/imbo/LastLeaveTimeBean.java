/*
 * Plain holder for one IMLTM row: a user code, either a peer or a group id, and a time. The Date
 * is stored as given, so a caller who changes that Date later also changes what getTime returns.
 */
package com.sap.sbo.imbo;

import java.util.Date;

public class LastLeaveTimeBean {
	private int m_id;
	private String m_userCode;
	private String m_peer;
	private int m_grpId;
	private Date m_time;
	
	public int getId() {
		return m_id;
	}
	public void setId(int val) {
		m_id = val;
	}
	
	public String getUserCode() {
		return m_userCode;
	}
	public void setUserCode( String val ) {
		m_userCode = val;
	}
	
	public String getPeer() { 
		return m_peer;
	}
	public void setPeer( String val ) {
		m_peer = val;
	}
	
	public int getGroupId() {
		return m_grpId;
	}
	public void setGroupId( int val ) {
		m_grpId = val;
	}
	
	public Date getTime() {
		return m_time;
	}
	public void setTime( Date val ) {
		m_time = val;
	}
}
