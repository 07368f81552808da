package com.sap.sbo.common.errorcode;

/**
 * The error codes related to integration module.
 * 
 * 
 *
 */
public final class IntegrationErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P115B02003";

	/**
	 * Prive empty constructor.
	 */
	private IntegrationErrorCode() {
	}
}
