/*
 * Private message log table and column names; From and To are SQL keywords, so SQL built from them
 * must quote them.
 */
package com.sap.sbo.imbo;

class IMPLogTableField {
	public final static String privateMsgLogTable = "IMPLG";
	public final static String plogId = "Id";
	public final static String plogOwner = "Owner";
	public final static String plogFrom = "From";
	public final static String plogTo = "To";
	public final static String plogMsg = "Msg";
	public final static String plogTime = "Time";
}
