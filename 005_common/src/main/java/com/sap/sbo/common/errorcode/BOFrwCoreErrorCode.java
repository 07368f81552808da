/*
 * Holds one error code string constant; the private constructor blocks instantiation.
 */
package com.sap.sbo.common.errorcode;

/**
 * C5bs BOFrw Core模块的错误码常量类.
 */
public final class BOFrwCoreErrorCode {

	private BOFrwCoreErrorCode() {

	}

	public static final String SAMPLE_ERROR_CODE = "P122B02003";

}
