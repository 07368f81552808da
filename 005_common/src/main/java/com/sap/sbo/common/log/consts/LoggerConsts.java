package com.sap.sbo.common.log.consts;

/**
 * Logger consts.
 */
public class LoggerConsts {

    /**
     *Split char.
     */
    public static final String SPLIT_STR = "\t";

    /**
     * The class only holds constants; the private constructor blocks instantiation.
     */
    private LoggerConsts() {

    }
}
