package com.sap.sbo.common.errorcode;

/**
 * The error codes related to Feed client module.
 * 
 * 
 *
 */
public final class FeedClientErrorCode {
	
	/**
	 * private empty constructor.
	 */
	private FeedClientErrorCode() {
	}
}
