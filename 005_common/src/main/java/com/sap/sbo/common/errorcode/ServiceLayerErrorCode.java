/*
 * Holds the service layer's error codes as public string constants that callers reference
 * statically. Each code is "P129", then "B" or "S", then a five-digit number. The numbers run from
 * 00001 to 00022 in declaration order with no gaps or repeats, so a new code would take 00023.
 */
package com.sap.sbo.common.errorcode;

/**
 * Error codes throwed by service layer module.
 *
 *
 */
public final class ServiceLayerErrorCode {
    public static final String LOGIN_FAILED = "P129B00001";

    public static final String BO_DOES_NOT_EXIST = "P129B00002";

    public static final String SERVER_ERROR = "P129S00003";

    public static final String BO_DOES_NOT_FOUND_OR_NOT_AUTHORIZED = "P129B00004";

    public static final String BO_IDENTIFIER_DOES_NOT_FOUND = "P129B00005";

    public static final String METADATA_WAS_MODIFIED = "P129B00006";

    public static final String PERSISTENCE_ERROR = "P129S00007";

    /**
     * A constant with this same name in BOFrwNSErrorCode has the value "P125B02019", so check
     * which class is imported.
     */
    public static final String PLATFORM_NON_EXIST_FIELD = "P129B00008";

    public static final String SERVER_ERROR_WITH_DETIAL = "P129S00009";

    public static final String SERVICE_METADATA_NOT_FOUND = "P129B00010";

    public static final String INPUT_FORMAT_ERROR = "P129B00011";

    public static final String INVALID_TENANT_NAME = "P129B00012";

    public static final String SERVICE_ACTION_NOT_FOUND = "P129S00013";

    public static final String NOT_SUPPORT_EMBED_BO_TYPE = "P129S00014";

    public static final String NO_DEFAULT_CONSTRUCTOR = "P129S00015";

    public static final String SERVICEUNIT_NOT_MATCH = "P129B00016";

    public static final String PROPERTY_VALUE_OVERFLOW = "P129B00017";

    /**
     * These four codes are consecutive (00018 to 00021) and cover create, read, update and delete
     * in that order.
     */
    public static final String NOT_ALLOW_CREATE_BO = "P129B00018";

    public static final String NOT_ALLOW_READ_BO = "P129B00019";

    public static final String NOT_ALLOW_UPDATE_BO = "P129B00020";

    public static final String NOT_ALLOW_DELETE_BO = "P129B00021";

    public static final String GENERATE_BARCODE_FAILED = "P129B00022";

    /**
     * Private, so the class is never instantiated.
     */
    private ServiceLayerErrorCode() {

    }
}
