/*
 * Holds one group message or notification as GroupMessageLogObject reads it from IMGLG, with plain
 * getters and setters.
 */
package com.sap.sbo.imbo;

public class GroupMessageLogBean {
    
    private int m_id;
    
    private String m_from;
    
    private int m_grpId;
    
    private String m_msg;
    
    private java.util.Date m_time;
    
    private boolean m_isNotification;
    
    public int getId() { return m_id; }
    public void setId(int val) { m_id = val; }
    
    public String getFrom() { return m_from; }
    public void setFrom(String val) { m_from = val; }
    
    public int getGrpId() { return m_grpId; }
    public void setGrpId(int val) { m_grpId = val; }
    
    public String getMsg() { return m_msg; }
    public void setMsg(String val) { m_msg = val; }
    
    public java.util.Date getTime() { return m_time; }
    public void setTime(java.util.Date val) { m_time = val; }
    
    public boolean getIsNotification() { return m_isNotification; }
    public void setIsNotification(boolean isNotification) { m_isNotification = isNotification; }  
    /**
     * Takes the Nty column text. Only exactly "N" gives false, and any other string gives true. A
     * null argument throws NullPointerException because equals is called on it.
     */
    public void setIsNotification(String isNotification) { 
        if (isNotification.equals("N")) {
            m_isNotification = false;
        } else {
            m_isNotification = true;
        }
    }

}
