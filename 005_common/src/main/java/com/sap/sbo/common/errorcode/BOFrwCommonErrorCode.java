/*
 * Holds error code strings as public constants in a final class that cannot be instantiated. Some
 * values have S rather than B at the same position: 03008 to 03010, 03023, 03024 and 03026 to
 * 03030. That letter is part of the string, so it must be kept exactly. Declaration order does not
 * follow value order, and each value appears once.
 */
package com.sap.sbo.common.errorcode;

/**
 * C5bs BOFrw Common模块的错误码常量类.
 */
public final class BOFrwCommonErrorCode {

	private BOFrwCommonErrorCode() {

	}

	/**
	 * These three have no Javadoc; their values, 03001 to 03003, start the run.
	 */
	public static final String VALID_ERROR = "P121B03001";
	public static final String TYPE_ERROR = "P121B03002";
	public static final String ENUM_VALUE_ERROR = "P121B03003";

	/**
	 * 无效的动作名称
	 */
	public static final String INVALID_ACTION_NAME = "P121B03004";

	/**
	 * 无效的odata permission值
	 */
	public static final String INVALID_PERM_VALUE = "P121B03005";

	/**
	 * BO version 冲突
	 */
	public static final String BO_VERSION_CONFLICT = "P121B03006";

	public static final String PLATFORM_NULL_QUERY_OPERATOR = "P121S03008";
	public static final String PLATFORM_INVALID_QUERY_OPERATOR = "P121S03009";
	public static final String PLATFORM_INVALID_BOOL_PAREN = "P121S03010";
	public static final String PLATFORM_RANGE_SYNTAX_ERROR = "P121B03011";
    public static final String PLATFORM_UNEXPECTED_CHARACTER = "P121B03012";
    public static final String PLATFORM_PROPERTY_VALIDATION_ERROR = "P121B03013";
    public static final String PLATFORM_INVALID_SYNTAX = "P121B03014";
    public static final String PLATFORM_INVALID_BO_NAME_NS  = "P121B03015";
    public static final String PLATFORM_INVALID_PROPERTY = "P121B03016";
    public static final String PLATFORM_DISABLED_PROPERTY = "P121B03017";
    public static final String PLATFORM_BLANK_VALUE = "P121B03018";
    public static final String PLATFORM_ILLEGAL_NAME = "P121B03019";
    public static final String PLATFORM_ACTION_METADATA_NOT_FOUND = "P121B03020";
    public static final String PLATFORM_PROPERTY_METADATA_NOT_FOUND = "P121B03021";
    public static final String PLATFORM_NODE_METADATA_NOT_FOUND = "P121B03022";
    public static final String SYSTEM_ERROR = "P121S03023";
    public static final String PLATFORM_AUTH_FAIL = "P121S03024";
    public static final String PLATFORM_DOW_AUTH_FAIL = "P121S03026";
    public static final String PLATFORM_DOW_USER_READ_AUTH_FAIL = "P121S03027"; 
    public static final String PLATFORM_DOW_USER_WRITE_AUTH_FAIL = "P121S03028";
    public static final String PLATFORM_DOW_SHARE_READ_AUTH_FAIL = "P121S03029"; 
    public static final String PLATFORM_DOW_SHARE_WRITE_AUTH_FAIL = "P121S03030";
    /**
     * Declared last, but its value 03025 falls between PLATFORM_AUTH_FAIL (03024) and
     * PLATFORM_DOW_AUTH_FAIL (03026).
     */
    public static final String INVALID_SERVER_TYPE = "P121B03025";
}
