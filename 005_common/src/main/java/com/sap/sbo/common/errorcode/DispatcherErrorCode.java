package com.sap.sbo.common.errorcode;

/**
 * The error codes related to Dispatcher module.
 * 
 * 
 *
 */
public final class DispatcherErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P126B02003";

	/**
	 * Private empty constructor.
	 */
	private DispatcherErrorCode() {
	}
}
