package com.sap.sbo.imserver;

/**
 * A company user as shown in the user list: user code and user name.
 */
public class UserInfo {
	private String m_userCode;
	private String m_userName;

	public UserInfo(String code, String name) {
		m_userCode = code;
		m_userName = name;
	}

	public String getUserCode() {
		return m_userCode;
	}

	public String getUserName() {
		return m_userName;
	}
}
