/*
 * Conversation table and column names; as compile-time constants they are copied into the classes
 * that use them, so those classes must be rebuilt after a change.
 */
package com.sap.sbo.imbo;

class IMConversationTableField {
	public static final String conversationTable = "IMCVS";
	public static final String cvsId = "Id";
	public static final String cvsUserCode = "UsrCode";
	public static final String cvsIsGrp = "IsGrp";
	public static final String cvsPeer = "Peer";
	public static final String cvsGroupId = "GrpId";
	public static final String cvsDepartureTime = "DptTime";
	public static final String cvsLastDelMsgId = "ltDelMsgId";
}
