package com.sap.sbo.common.log.consts;

public enum LoggerTecType {

    TEC("Tec"), BIZ("Biz");

    private String tecType;

    /**
     * @Description the constructor of LoggerTecType.
     *
     */
    LoggerTecType(final String tecType) {
        this.tecType = tecType;
    }

    /**
     * @return the value of the current LoggerTecType
     */
    public String getValue() {
        return tecType;
    }

    /**
     * toString gives "Tec" or "Biz", not the enum name.
     */
    @Override
    public String toString() {
        return tecType;
    }

    /**
     * To get the default LoggerTecType value.
     *
     * @return the default LoggerTecType
     */
    public static LoggerTecType getDefaultValue() {
        // The default is BIZ, the second constant, not TEC.
        return BIZ;
    }

}
