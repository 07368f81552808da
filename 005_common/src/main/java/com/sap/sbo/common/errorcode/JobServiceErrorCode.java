package com.sap.sbo.common.errorcode;

/**
 * The error codes related to job service module.
 * 
 * 
 *
 */
public final class JobServiceErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P104B02003";

	/**
	 * Prive empty constructor.
	 */
	private JobServiceErrorCode() {
	}
}
