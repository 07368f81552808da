package com.sap.sbo.common.log.consts;

public enum LoggerAreaType {

    /**
     * INIT is the only constant, so getDefaultValue and every instance of this enum yield the same
     * value.
     */
    INIT("");

    private String message;

    /**
     * @Description the constructor of LoggerAreaType.
     *
     */
    LoggerAreaType(String message) {
        this.message = message;
    }

    /**
     * @return the value of the current LoggerAreaType
     */
    public String getValue() {
        return message;
    }

    /**
     * To get the default LoggerAreaType value.
     *
     * @return the default LoggerAreaType
     */
    public static LoggerAreaType getDefaultValue() {
        return INIT;
    }
}
