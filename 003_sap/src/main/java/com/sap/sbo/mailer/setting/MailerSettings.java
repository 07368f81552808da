/*
 * Holds the mailer's SMTP connection options and message-formatting options as a JAXB-mapped bean.
 * Fields start at fixed defaults and are read and written through plain accessors. clone builds a
 * new instance by copying every field one by one.
 */
package com.sap.sbo.mailer.setting;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB maps this class to a root element named "mailerSettings".
 */
@XmlRootElement(name = "mailerSettings")
public class MailerSettings {

    private String smtpHost;

    /**
     * Port 25 and this encoding name are the defaults until a stored value replaces them.
     */
    private int smtpPort = 25;

    private String username;

    /**
     * When saved through MailerConfig this holds the encrypted password, and the copies handed to
     * clients carry DUMMY_PWD instead.
     */
    private String password;

    private boolean anonymous;

    private boolean useTLS;

    /**
     * This is a Boolean rather than a boolean, so null (never set) stays distinct from an explicit
     * false.
     */
    private Boolean disableSTARTTLS;

    /**
     * As with disableSTARTTLS, null here means the client left the field out, and MailerConfig
     * then keeps the stored value.
     */
    private String trustSites;

    private String messageEncoding = "English (United States)";

    private boolean htmlDirectionRightToLeft;

    private boolean includeSubjectInMessageBody;

    private boolean debug = false;

    private String dkeyId;

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isUseTLS() {
        return useTLS;
    }

    public void setUseTLS(boolean useTLS) {
        this.useTLS = useTLS;
    }

    public boolean isHtmlDirectionRightToLeft() {
        return htmlDirectionRightToLeft;
    }

    public void setHtmlDirectionRightToLeft(boolean htmlDirectionRightToLeft) {
        this.htmlDirectionRightToLeft = htmlDirectionRightToLeft;
    }
    
    public boolean isIncludeSubjectInMessageBody() {
        return includeSubjectInMessageBody;
    }

    public void setIncludeSubjectInMessageBody(boolean includeSubjectInMessageBody) {
        this.includeSubjectInMessageBody = includeSubjectInMessageBody;
    }

    public String getMessageEncoding() {
        return messageEncoding;
    }

    public void setMessageEncoding(String messageEncoding) {
        this.messageEncoding = messageEncoding;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns null when the value was never set, so callers must check for null before unboxing to
     * boolean.
     */
    public Boolean getDisableSTARTTLS() {
        return disableSTARTTLS;
    }
        
    /**
     * Passing null restores the unset state, which MailerConfig fills from the stored settings on
     * save.
     */
    public void setDisableSTARTTLS(Boolean disableSTARTTLS) {
        this.disableSTARTTLS = disableSTARTTLS;
    }
    
    public String getTrustSites() {
        return trustSites;
    }
    
    public void setTrustSites(String trustSites) {
        this.trustSites = trustSites;
    }

    /**
     * Copies all thirteen fields through their setters without calling Object.clone, so the class
     * needs no Cloneable. A field added later must also be copied here, or clones will carry its
     * default instead. Strings and the Boolean are immutable, so sharing them gives the same
     * effect as a full copy.
     */
    @Override
    public MailerSettings clone() {
        MailerSettings ms = new MailerSettings();
        ms.setAnonymous(this.anonymous);
        ms.setDebug(this.debug);
        ms.setDisableSTARTTLS(this.disableSTARTTLS);
        ms.setHtmlDirectionRightToLeft(this.htmlDirectionRightToLeft);
        ms.setIncludeSubjectInMessageBody(this.includeSubjectInMessageBody);
        ms.setMessageEncoding(this.messageEncoding);
        ms.setPassword(this.password);
        ms.setSmtpHost(this.smtpHost);
        ms.setSmtpPort(this.smtpPort);
        ms.setTrustSites(this.trustSites);
        ms.setUsername(this.username);
        ms.setUseTLS(this.useTLS);
        ms.setDkeyId(this.dkeyId);
        
        return ms;
    }

    public String getDkeyId() {
        return dkeyId;
    }

    public void setDkeyId(String dkeyId) {
        this.dkeyId = dkeyId;
    }

}
