package com.sap.sbo.common.errorcode;

/**
 * The error codes related to sbo mailer module.
 * 
 * 
 *
 */
public final class SboMailerErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P112B02003";

	/**
	 * Prive empty constructor.
	 */
	private SboMailerErrorCode() {
	}
}
