package com.sap.sbo.common.errorcode;

/**
 * C5bs BOFrw Jaw模块的错误码常量类.
 */
public final class BOFrwJawErrorCode {

	/**
	 * Holds constants only. Codes run without gaps from P123B03002 to P123B03033, and the sequence
	 * is shared between B and S codes: 03016 and 03022 to 03028 are S. The next free value is
	 * P123B03034. INVALID_ACTION_NAME and METHOD_INVOKE_ERROR reuse names from
	 * BOFrwCommonErrorCode and AppJawErrorCode but not their values.
	 */
	private BOFrwJawErrorCode() {

	}

	/**
	 * commit bo fail
	 */
	public static final String FAIL_COMMIT = "P123B03002";
	
	/**
	 * association not exist
	 */
	public static final String INVALID_ASSO = "P123B03003";
	
	/**
	 * invalid property
	 */
	public static final String INVALID_PROP = "P123B03004";
	
	/**
	 * value out of range
	 */
	public static final String VALUE_OUT_RANGE = "P123B03005";
	
	/**
	 * type empty
	 */
	public static final String TYPE_EMPTY = "P123B03006";
	
	/**
	 * invalid type
	 */
	public static final String NOT_VALID_TYPE = "P123B03007";
	
	/**
	 * invalid time
	 */
	public static final String NOT_VALID_TIME = "P123B03008";
	
	/**
	 * size too long
	 */
	public static final String SIZE_TOO_LONG = "P123B03009";
	
	/**
	 * invalid value
	 */
	public static final String NOT_VALID_VALUE = "P123B03010";
	
	/**
	 * date format error
	 */
	public static final String NOT_VALID_DATE_FORMAT = "P123B03011";
	
	/**
	 * read only property
	 */
	public static final String READ_ONLY_PROP = "P123B03012";
	
	/**
	 * user-defined field must be unique
	 */
	public static final String UDF_UNIQUE = "P123B03013";
	
	/**
	 * data not found
	 */
	public static final String DATA_NOT_FOUND = "P123B03014";
	
	/**
	 * observer error
	 */
	public static final String OBSERVER_ERROR = "P123B03015";
	
	/**
	 * invoke method error
	 */
	public static final String METHOD_INVOKE_ERROR = "P123S03016";
	
	/**
	 * action meta data don't define
	 */
	public static final String ACTION_META_NOT_DEFINE = "P123B03017";
	
	/**
	 * bo don't support create
	 */
	public static final String BO_NOT_SUPPORT_CREATE = "P123B03018";
	
	/**
	 * bo don't support update
	 */
	public static final String BO_NOT_SUPPORT_UPDATE = "P123B03019";
	
	/**
	 * bo don't support delete
	 */
	public static final String BO_NOT_SUPPORT_DELETE = "P123B03020";
	
	/**
	 * association not defined
	 */
	public static final String BO_ASSOCIATION_NOT_DEFINE = "P123B03021";
	
	/**
	 * system error
	 */
	public static final String UNKNOWN_SYSTEM_ERROR = "P123S03022";
	
	/**
	 * not support this type
	 */
	public static final String NOT_SUPPORT_TYPE = "P123S03023";
	
	/**
	 * invalid business object property 
	 */
	public static final String INVALID_BO_PROPERTY = "P123S03024";
	
	/**
	 * not found read property method
	 */
	public static final String PROPERTY_NO_GET_METHOD = "P123S03025";
	
	/**
	 * not found write method
	 */
	public static final String PROPERTY_NO_SET_METHOD = "P123S03026";
	
	/**
	 * invalid action name
	 */
	public static final String INVALID_ACTION_NAME = "P123S03027";
	
	/**
	 * invalid action params list
	 */
	public static final String WRONG_ACTION_PARAMS_NUMBER = "P123S03028";
	/**
	 * bo association not found
	 */
	public static final String BO_ASSOCIATION_NOT_FOUND = "P123B03029";

	/**
	 * path string is empty
	 */
	public static final String BO_PATH_EMPTY = "P123B03030";

	/**
	 * path string not start with root
	 */
	public static final String BO_PATH_NOT_START_WITH_ROOT = "P123B03031";

	/**
	 * invalid path string
	 */
	public static final String UNKNOWN_BO_PATH = "P123B03032";

	/**
	 * bo meta not found
	 */
	public static final String BO_META_NOT_FOUND = "P123B03033";
}
