package com.sap.sbo.common.errorcode;

/**
 * The error codes related to bo framework metadata module.
 * 
 *
 */
public final class BOFrwMetadataErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P124B02003";

	
	/**
	 * Invalid dataType of some fields.
	 * 
	 */
	public static final String INVALID_TYPE_ERROR = "P124B02004";

    /**
     *Invalid number value.
     *
     */
    public static final String INVALID_NUMBER = "P124B02005";

    /**
     *Invalid datetime value.
     *
     */
    public static final String INVALID_DATETIME = "P124B02006";

    /**
     *Invalid input value.
     *
     */
    public static final String INVALID_INPUT = "P124B02007";
	/**
	 * Private empty constructor.
	 */
	private BOFrwMetadataErrorCode() {
	}
}
