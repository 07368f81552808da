package com.sap.sbo.common.errorcode;

/**
 * The error codes related to Feed Service Layer module.
 * 
 * 
 *
 */
public final class FeedServiceLayerErrorCode {
	/**
	 * private empty constructor.
	 */
	private FeedServiceLayerErrorCode() {
	}
	
	/**
	 * file type not supported.
	 */
	public static final String TYPE_NOT_SUPPORT = "P109B20001";
	
	/**
	 * attachment fail virus scan.
	 */
	public static final String FAIL_VIRUS_SCAN = "P109B20002";
	
	/**
	 * A post with both external_node and node_edit chatter feed node is invalid.
	 */
	public static final String NODE_INVALID = "P109B20003";
}
