package com.sap.sbo.common.errorcode;

/**
 * The error codes related to Odata Thin Client module.
 * 
 * 
 *
 */
public final class OdataThinClientErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P116B02003";

	/**
	 * Prive empty constructor.
	 */
	private OdataThinClientErrorCode() {
	}
}
