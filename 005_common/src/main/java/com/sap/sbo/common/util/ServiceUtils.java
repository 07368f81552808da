/*
 * Holds shared separator string constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.sap.sbo.common.util;

public class ServiceUtils {
    public static final String   SERVICE_ACTION_SEPARATOR = "__";
    public static final String   SERVICE_ACTION_INTERNAL_SEPARATOR = "@";
    public static final String   ACCEPTABLE_SERVICE_ACTION_SEPARATOR = "/";

    private ServiceUtils() {
    }
}
