package com.sap.sbo.common.errorcode;

/**
 * The error codes related to Saml2 single sign on Service Provider module.
 * 
 * 
 *
 */
public final class Saml2SPErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P117B02003";

	/**
	 * Prive empty constructor.
	 */
	private Saml2SPErrorCode() {
	}
}
