/*
 * Holds alert service settings that bind to the XML root element alertSettings; the user starts as
 * "AlertSvc".
 */
package com.sap.sbo.alert.service;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alertSettings")
public class AlertSettings {

    private String sboUser = "AlertSvc";

    public String getSboUser() {
        return sboUser;
    }

    public void setSboUser(String sboUser) {
        this.sboUser = sboUser;
    }

    /**
     * Builds the copy through the constructor and setter instead of super.clone, so the class
     * needs no Cloneable.
     */
    @Override
    public AlertSettings clone() {
        AlertSettings as = new AlertSettings();
        as.setSboUser(sboUser);
        return as;
    }
}
