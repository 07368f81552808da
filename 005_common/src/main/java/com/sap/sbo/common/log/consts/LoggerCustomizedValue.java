package com.sap.sbo.common.log.consts;

public enum LoggerCustomizedValue {
    INIT("0");

    private String message;

    /**
     * @Description the constructor of LoggerCustomizedValue.
     *
     */
    LoggerCustomizedValue(String message) {
        this.message = message;
    }

    /**
     * @return the value of the current LoggerCustomizedValue
     */
    public String getValue() {
        return message;
    }

    /**
     * toString returns the value "0", not the name INIT, so string concatenation writes the digit.
     */
    @Override
    public String toString() {
        return message;
    }

    /**
     * To get the default LoggerCustomizedValue value.
     *
     * @return the default LoggerCustomizedValue
     */
    public static LoggerCustomizedValue getDefaultValue() {
        return INIT;
    }

}
