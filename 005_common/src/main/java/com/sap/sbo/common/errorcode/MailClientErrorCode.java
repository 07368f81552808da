package com.sap.sbo.common.errorcode;

/**
 * The error codes related to mail client core module.
 * 
 * 
 *
 */
public final class MailClientErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P110B02003";

	/**
	 * Prive empty constructor.
	 */
	private MailClientErrorCode() {
	}
}
