/*
 * Plain holder for one group membership row, holding the row id, group id and user code; the
 * setters do no checking.
 */
package com.sap.sbo.imbo;

public class GroupUserBean {
	private int m_id;
	private int m_grpId;
	private String m_userCode;
	
	public int getId() {
		return m_id;
	}
	public void setId(int id) {
		m_id = id;
	}
	
	public int getGroupId() {
		return m_grpId;
	}
	public void setGroupId(int grpId) {
		m_grpId = grpId;
	}
	
	public String getUserCode() {
		return m_userCode;
	}
	public void setUserCode(String code) {
		m_userCode = code;
	}
}
