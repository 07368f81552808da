package com.sap.sbo.common.errorcode;

/**
 * The error codes related to Feed Job Service module.
 * 
 * 
 *
 */
public final class FeedJobServiceErrorCode {
	
	/**
	 * private empty constructor.
	 */
	private FeedJobServiceErrorCode() {
	}
}
