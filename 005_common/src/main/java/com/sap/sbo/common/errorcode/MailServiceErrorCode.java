package com.sap.sbo.common.errorcode;

/**
 * The error codes related to mail service module.
 * 
 * 
 *
 */
public final class MailServiceErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P111B02003";

	/**
	 * Prive empty constructor.
	 */
	private MailServiceErrorCode() {
	}
}
