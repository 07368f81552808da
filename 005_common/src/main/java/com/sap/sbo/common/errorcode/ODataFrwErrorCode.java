package com.sap.sbo.common.errorcode;

/**
 * The error codes related to ODataFrw module.
 * 
 * 
 *
 */
public final class ODataFrwErrorCode {
	/**
	 * The record of entitySet can not be found.
	 */
	public static final String ENTITYSET_NOT_FOUND = "P127B00001";
	
	/**
	 * The type of media format is unknown.
	 */
	public static final String UNKNOWN_MEDIA_TYPE = "P127B00002";
	
	/**
	 * Unable to format type: , media type: .
	 */
	public static final String UNABLE_FORMAT_FORMATTYPE = "P127S00003";
	
	/**
	 * Unknown OData Version.
	 */
	public static final String UNKNOWN_ODATA_VERSION = "P127S00004";

	/**
	 * Can't found a command of type: .
	 */
	public static final String CANNOT_FOUND_COMMAND_TYPE = "P127S00005";

	/**
	 * Error occured in uri encode.
	 */
	public static final String URI_ENCODE_ERROR = "P127B00006";

	/**
	 * Cannot represent complex key as value.
	 */
	public static final String CANNOT_REPRESENT_COMPLEX_KEY_AS_VALUE = "P127B00007";
	
	/**
	 * The EdmType of input value is not found.
	 */
	public static final String EDMTYPE_NOT_FOUND = "P127B00008";

	/**
	 * standard oData functions not yet implemented.
	 */
	public static final String NOT_IMPLEMENTED_FUNCTION = "P127S00009";
	
	/**
	 * not support aggregate functions: , .
	 */
	public static final String NOT_SUPPORT_AGGREGATE_FUNCTION = "P127S00010";

	/**
	 * The method:  is not found in  resource with uri: .
	 */
	public static final String CALL_METHOD_NOT_FOUND = "P127B00011";

	/**
	 * Invalid JSON format in line: .
	 */
	public static final String INVALID_JSON_FORMAT = "P127B00012";
	
	/**
	 * Unhandled property name: .
	 */
	public static final String UNHANDLED_PROPERTY_NAME = "P127B00013";
	
	/**
	 * Unhandled property type: , value:  at position: .
	 */
	public static final String UNHANDLED_PROPERTY_TYPE = "P127B00014";
	
	/**
	 * Write JSON error.
	 */
	public static final String JSON_WRITE_ERROR = "P127B00015"; 
	
	/**
	 * The item type has to be set in the class of Set.
	 */
	public static final String ITEM_TYPE_CANNOT_EMPTY = "P127S00016";
	
	/**
	 * cannot find the ODataProducer ldap attributes resource,because ODataserviceProducers.getDefaultODataProducer() is null.
	 */
	public static final String CANNOT_FOUND_ODATA_PRODUCER = "P127S00017";
	
	/**
	 * Incorrect type of : , EdmType: , class: .
	 */
	public static final String INCORRECT_TYPE_OF_EDMTYPE = "P127S00018";
	
	/**
	 * Property  does not exist of .
	 */
	public static final String PROPERTY_INEXISTENCE_OF_METHOD = "P127S00019";
	
	
	/**
	 * The input value  is invalid .
	 */
	public static final String INPUT_VALUE_INVALID = "P127B00020";
	/**
	 * Prive empty constructor.
	 */
	private ODataFrwErrorCode() {
	}
}
