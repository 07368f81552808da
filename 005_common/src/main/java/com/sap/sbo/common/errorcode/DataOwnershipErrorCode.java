package com.sap.sbo.common.errorcode;

/**
 * The error codes related to data ownership module.
 * 
 *
 */
public final class DataOwnershipErrorCode {

	/**
	 * This user has no authority to take action of operation.
	 */
	public static final String PLATFORM_AUTH_FAIL = "P135B00001";
	
	/**
	 * This user has no authority to take action of operation.
	 */
	public static final String PLATFORM_AUTH_FAIL_BOKEY = "P135B00002";
	
	
	
	/**
	 * Private empty constructor.
	 */
	private DataOwnershipErrorCode() {
	}
}
