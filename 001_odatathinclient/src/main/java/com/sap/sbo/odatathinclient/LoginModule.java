package com.sap.sbo.odatathinclient;

/**
 * Holds login state: login(ocm) signs in through a manager, and invalidate() forces a new login.
 */
public interface LoginModule {
	public void login(ODataClientManager ocm);
	
	public boolean isLogin();
	
	public void invalidate();
}
