/*
 * Ends a session through the given manager, the counterpart of LoginModule.login.
 */
package com.sap.sbo.odatathinclient;

public interface LogoutModule {
	public void logout(ODataClientManager ocm);
}
