package com.sap.sbo.common.errorcode;

/**
 * The error codes related to secure storage module.
 * 
 * 
 * 
 */
public final class SecureStorageErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P118B02003";

	/**
	 * Prive empty constructor.
	 */
	private SecureStorageErrorCode() {
	}
}
