/*
 * Carries one conversation record as plain fields with getters and setters. The group flag decides
 * which partner field applies: the peer for a one-to-one conversation, or the group id for a group
 * conversation.
 */
package com.sap.sbo.imbo;

public class ConversationBean {
    
    private int m_id;
    
    private String m_userCode;
    
    /**
     * True for a group conversation, where the group id applies. False for a one-to-one
     * conversation, where the peer applies; ConversationObject writes a NULL peer for group rows.
     */
    private boolean m_isGrp;
    
    private String m_peer;
    
    private int m_grpId;
    
    private java.util.Date m_time;
    
    private int m_ltDelMsgId;
    
    public int getId() { return m_id; }
    public void setId(int val) { m_id = val; }
    
    public String getUserCode() { return m_userCode; }
    public void setUserCode(String val) { m_userCode = val; }
    
    public boolean getIsGrp() { return m_isGrp; }
    public void setIsGrp(boolean val) { m_isGrp = val; }
    
    public String getPeer() { return m_peer; }
    public void setPeer(String val) { m_peer = val; }
    
    public int getGroupId() { return m_grpId; }
    public void setGroupId(int val) { m_grpId = val; }
    
    public java.util.Date getTime() { return m_time; }
    public void setTime(java.util.Date val) { m_time = val; }
    
    public int getLastDelMsgId() { return m_ltDelMsgId; }
    public void setLastDelMsgId(int val) { m_ltDelMsgId = val; }
}
