package com.sap.sbo.odatathinclient.format;

/**
 * Data format type<br/>
 * <br/>
 * 
 * 
 */
public enum FormatType {
    /**
     * light json
     */
    LIGHT_JSON,
    /**
     * verbose json
     */
    VERBOSE_JSON
}
