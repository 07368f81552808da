package com.sap.sbo.common.log.consts;

public enum LoggerUserType {

    INTERNAL("I"),

    EXTERNAL("E");

    private String message;

    /**
     * @Description the constructor of LoggerUserType.
     *
     */
    LoggerUserType(final String message) {
        this.message = message;
    }

    /**
     * @return the value of the current LoggerUserType
     */
    public String getValue() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }

    /**
     * To get the default LoggerUserType value.
     *
     * @return the default LoggerUserType
     */
    public static LoggerUserType getDefaultValue() {
        return INTERNAL;
    }

}
