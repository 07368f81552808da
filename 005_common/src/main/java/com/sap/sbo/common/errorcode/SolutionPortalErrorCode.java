package com.sap.sbo.common.errorcode;

/**
 * The error codes related to solution web portal module.
 *
 *
 *
 */
public final class SolutionPortalErrorCode {
    /**
     * Sample Error Code.
     */
    public static final String SAMPLE_ERROR_CODE = "P134B02003";

    /**
     * Prive empty constructor.
     */
    private SolutionPortalErrorCode() {
    }
}
