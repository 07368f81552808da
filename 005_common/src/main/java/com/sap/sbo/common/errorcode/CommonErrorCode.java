package com.sap.sbo.common.errorcode;

/**
 * The error codes related to common module.
 * 
 * 
 * 
 */
public final class CommonErrorCode {
	/**
	 * The property value is not prepared.
	 */
	public static final String PROP_VALUE_NOT_FIND = "P113B02001";
	/**
	 * String type as number transform into Long type error.
	 */
	public static final String NUMBER_FORMAT_ERROR = "P113B02002";
	
	/**
	 * Private empty constructor.
	 */
	private CommonErrorCode() {
	}
}
