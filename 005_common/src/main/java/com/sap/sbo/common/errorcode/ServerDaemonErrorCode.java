package com.sap.sbo.common.errorcode;

/**
 * The error codes related to server daemon module.
 * 
 * 
 *
 */
public final class ServerDaemonErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P119B02003";

	/**
	 * Prive empty constructor.
	 */
	private ServerDaemonErrorCode() {
	}
}
