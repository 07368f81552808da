/*
 * Holds one chat group's id, name, creation date and channel string; the accessors only store and
 * return these fields.
 */
package com.sap.sbo.imbo;

public class GroupBean {
     
    private int m_groupId;
    
    private String m_name;
    
    private java.util.Date m_createDate;
    
    private String m_channel;
    
    public int getGroupId() { return m_groupId; }
    public void setGroupId(int grpId) { m_groupId = grpId; }
    
    public String getName() { return m_name; }
    public void setName(String val) { m_name = val; }
    
    public java.util.Date getCreateDate() { return m_createDate; }
    public void setCreateDate(java.util.Date date) { m_createDate = date; }
    
    public String getGroupChannel() { return m_channel; }
    public void setGroupChannel(String channel) { m_channel = channel; }
}
