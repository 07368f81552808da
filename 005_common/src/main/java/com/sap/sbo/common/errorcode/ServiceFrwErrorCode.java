package com.sap.sbo.common.errorcode;

/**
 * The error codes related to service framework.
 * 
 * 
 *
 */
public final class ServiceFrwErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P128B02003";

	/**
	 * Private empty constructor.
	 */
	private ServiceFrwErrorCode() {
	}
}
