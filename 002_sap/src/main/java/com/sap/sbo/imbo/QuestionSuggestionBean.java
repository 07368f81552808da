/*
 * Holds one question suggestion as a plain bean; QuestionSuggestionObject fills every field from
 * the IMQSG column of the matching name, with Time read as a timestamp.
 */
package com.sap.sbo.imbo;

import java.util.Date;

public class QuestionSuggestionBean {

    private int m_id;
    private String m_content;
    private int m_weight;
    private Date m_time;
    /**
     * Either the requesting user's id or the built-in owner id, given how GetSuggestionList
     * filters rows.
     */
    private String m_owner;
    private int m_language;

    public int getId() {
        return m_id;
    }

    public void setId(int m_id) {
        this.m_id = m_id;
    }

    public String getContent() {
        return m_content;
    }

    public void setContent(String m_content) {
        this.m_content = m_content;
    }

    public int getWeight() {
        return m_weight;
    }

    public void setWeight(int m_weight) {
        this.m_weight = m_weight;
    }

    public Date getTime() {
        return m_time;
    }

    public void setTime(Date m_time) {
        this.m_time = m_time;
    }

    public String getOwner() {
        return m_owner;
    }

    public void setOwner(String m_owner) {
        this.m_owner = m_owner;
    }

    public int getLanguage() {
        return m_language;
    }

    public void setLanguage(int m_language) {
        this.m_language = m_language;
    }
    
}
