/*
 * Carries a success flag and a message that only the two-argument constructor can set, since there
 * are no setters; the no-argument constructor leaves false and null.
 */
package com.sap.sbo.service;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of a service operation, returned as JSON by the controllers.
 */
@XmlRootElement
public class OperationStatus {

    public static final OperationStatus SUCCESS = new OperationStatus(true, "");

    private boolean succeed;
    private String message;

    public OperationStatus() {
    }

    public OperationStatus(boolean succeed, String message) {
        this.succeed = succeed;
        this.message = message;
    }

    public boolean getSucceed() {
        return succeed;
    }

    public String getMessage() {
        return message;
    }
}
