package com.sap.sbo.imbo;

/**
 * This table is designed to save delete log of all group messages.
 */
class GroupDeleteLogTableField {
    
    /**
     * Names of the IMGDT table and its columns, one row per owner and group, as written by
     * ConversationObject.deleteMessage(String, int).
     */
    public static final String gLogTable = "IMGDT";
    
    public static final String gLogId = "Id";
    
    public static final String gLogOwner = "Owner";
    
    public static final String gLogGroupId = "GrpId";
    
    public static final String gLogTime = "Time";
    
    
}
