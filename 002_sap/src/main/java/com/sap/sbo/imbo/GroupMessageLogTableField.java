package com.sap.sbo.imbo;

/**
 * This table is designed to save all group messages and notifications.
 */
class GroupMessageLogTableField {
    
    /**
     * IMGLG column names, declared in the insert order used by GroupMessageLogObject: id, sender,
     * group id, message, time, notification flag.
     */
    public static final String gLogTable = "IMGLG";
    
    public static final String gLogId = "Id";
    
    public static final String gLogFrom = "From";
    
    public static final String gLogGroupId = "GrpId";
    
    public static final String gLogMsg = "Msg";
    
    public static final String gLogTime = "Time";
    
    public static final String gLogNty = "Nty";
    
}
