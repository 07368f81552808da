package com.sap.sbo.common.errorcode;

/**
 * The error codes related to sbo integration module.
 * 
 * 
 * 
 */
public final class SboIntegrationErrorCode {

	/**
	 * The metadata of the BO is not found.
	 */
	public static final String BO_META_NOT_FOUND = "P105B02001";

    /**
     * Private constructor.
     */
    private SboIntegrationErrorCode() {
    }
}
