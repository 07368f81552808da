package com.sap.sbo.common.log.consts;

public enum LoggerComponentType {

    GENL("Genl"),

    SQL("Sql"),

    AUDIT("Audit");

    private String message;

    /**
     * @Description the constructor of LoggerComponentType.
     *
     */
    LoggerComponentType(String message) {
        this.message = message;
    }

    /**
     * @return the value of the current LoggerComponentType
     */
    public String getValue() {
        return message;
    }

    /**
     * toString returns the mixed-case value, so concatenating a constant writes "Genl", "Sql" or
     * "Audit", not the enum name.
     */
    @Override
    public String toString() {
        return message;
    }

    /**
     * To get the default LoggerComponentType value.
     *
     * @return the default LoggerComponentType
     */
    public static LoggerComponentType getDefaultValue() {
        return GENL;
    }

}
