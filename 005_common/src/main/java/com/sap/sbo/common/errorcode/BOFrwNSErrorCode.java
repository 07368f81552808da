package com.sap.sbo.common.errorcode;

/**
 * The error codes related to bo framework namespace module.
 * 
 * 
 * 
 */
public final class BOFrwNSErrorCode {
	/**
	 * Sample Error Code.
	 */
	public static final String SAMPLE_ERROR_CODE = "P125B02003";

	/**
	 * Non-nodeType of some fields.
	 * 
	 */
	public static final String NON_NODE_TYPE_ERROR = "P125B02004";

	/**
	 * Non-BO metadata of some fields.
	 * 
	 */
	public static final String NON_BO_MD_ERROR = "P125B02005";
	
	/**
	 * UDF(UDFName) name exist.
	 * 
	 */
	public static final String UDF_NAME_EXIST_ERROR = "P125B02006";
	

	/**
	 * CustomEdit Value rule value error.
	 * 
	 */
	public static final String CE_VAL_RULE_VALUE_ERROR = "P125B02008";
	/**
	 * Non-LNK-BO metadata of some fields.
	 * 
	 */
	public static final String NON_LNK_BO_ERROR = "P125B02009";

	/**
	 * Invalid LNK-BO metadata of some fields.
	 * 
	 */
	public static final String LNK_BO_MD_ERROR = "P125B02010";

	/**
	 * Invalid key type of some fields.
	 * 
	 */
	public static final String KEY_TYPE_ERROR = "P125B02011";
	
	/**
	 * Invalid jpql statement.
	 * 
	 */
	public static final String INVALID_JPQL_STATEMENT = "P125S02012";

	/**
	 * Unrecognized JPQL statement.
	 * 
	 */
	public static final String UNRECOGNIZED_JPQL_STATEMENT = "P125S02013";
	
	/**
	 * Unable found the alias in the JPQL statement.
	 * 
	 */
	public static final String UNABLE_FOUND_ALIAS_IN_QUERY = "P125S02014";

	/**
	 * The BO which owns the UDF property does not exist.
	 * 
	 */
	public static final String BO_NOT_FOUNT = "P125B02015";
	
	/**
	 * Constants for String type property value length is too long.
	 * 
	 */
	public static final String PLATFORM_TOO_LONG_ERR = "P125B02016";

	/**
	 * Constants for there are not valid values while property key is re-synchronized.
	 * 
	 */
	public static final String PLATFORM_NOT_VALID_VALUE = "P125B02017";
	
	/**
	 * Constants for current time is not select or is not within the setting time range.
	 * 
	 */
	public static final String PLATFORM_NOT_VALID_TIME =  "P125B02018";
	
	/**
	 * Constants for the property belongs the used BO does not exist. 
	 * 
	 */
	public static final String PLATFORM_NON_EXIST_FIELD = "P125B02019";

	/**
	 * Constants for the type of UDF field is not valid.
	 * 
	 */
	public static final String PLATFORM_INVALID_UDF_TYPE_ERROR = "P125B02020";

	/**
	 * Constants for error default value is null.
	 * 
	 */
	public static final String PLATFORM_NULL_DEF_VAL = "P125B02021";

	/**
	 * Constants for user defined an empty UDF.
	 * 
	 */
	public static final String PLATFORM_NULL_UDF_ERROR = "P125B02022";
	

	/**
	 * Constants for persist property key fail.
	 * 
	 */
	public static final String PLATFORM_UDF_FAIL = "P125B02024";
	
	/**
	 * Constants for valid values are not unique.
	 * 
	 */
	public static final String PLATFORM_VALIDVALUE_DUP = "P125B02025";
	
	/**
	 * Constants for UDF cannot be deleted while value exists.
	 * 
	 */
	public static final String PLATFORM_UDF_DELETE_ERROR = "P125B02026";
	/**
	 * The property is invalid while generating its UDF. 
	 * 
	 */
	public static final String PLATFORM_UDF_INVALID_PROPERTY = "P125B02027";

	/**
	 * The key of UDF is empty. 
	 * 
	 */
	public static final String PLATFORM_KEY_ISEMPTY = "P125B02028";
	
	/**
	 * There is a missing BO metadata. 
	 * 
	 */
	
	public static final String PLATFORM_MISSING_BO_METADATA = "P125B02029";
	/**
	 * This entity does't allowed to update property.
	 * 
	 */
	
	public static final String PLATFORM_ENTITY_NOT_UPDATE_PERMISSION = "P125B02030";

	/**
	 * EntityNames should be a single element JPQL statement.
	 * 
	 */
	public static final String PLATFORM_USE_OTHER_QUERY_TYPE = "P125B02031";

	/**
	 * This operation only supports single primary key for this node type.
	 * 
	 */
	public static final String PLATFORM_ONLY_SUPPORT_SINGLE_PRIMARY_KEY = "P125B02032";
	

	/**
	 * Error occurs while getting BO property value.
	 * 
	 */
	public static final String PLATFORM_GET_BO_PROPERTY_VALUE_ERROR = "P125B02033";
	
	/**
	 * this class does not exist.
	 * 
	 */
	public static final String PLATFORM_BO_NOT_FOUND = "P125B02034";
	
	
	/**
	 * Primary key value is not set in the BO.
	 * 
	 */
	public static final String PLATFORM_BO_NO_PRIMARY_KEY = "P125S02035";
	
	/**
	 *  entityManagerFactory is null.
	 * 
	 */
	public static final String PLATFORM_ENTITY_MANAGER_FACTORY_NULL = "P125S02036";
	
	/**
	 *  Unknown bo type.
	 * 
	 */
	public static final String PLATFORM_UNKNOWN_BO_TYPE = "P125S02037";
	
	/**
	 * Cannot reserve compound TXT records. 
	 * 
	 */
	public static final String PLATFORM_CAN_NOT_RESERVE_TXT = "P125S02038";

	/**
	 * Cannot reserve compound STXT records. 
	 * 
	 */
  public static final String PLATFORM_CAN_NOT_RESERVE_STXT = "P125S02039";

	/**
	 * Cannot reserve compound Numeric records. 
	 * 
	 */
	public static final String PLATFORM_CAN_NOT_RESERVE_NUMERIC = "P125S02040";

	/**
	 * Cannot reserve compound DATETIME records. 
	 * 
	 */
	public static final String PLATFORM_CAN_NOT_RESERVE_DATETIME = "P125S02041";

	/**
	 * Cannot support incorrect format returned column.
	 * 
	 */
	public static final String PLATFORM_RETURNED_COLUMN_INCORRECT_FORMAT = "P125S02042";

	/**
	 * Property snapshot value has not been taken.
	 * 
	 */
	public static final String PLATFORM_PROPERTY_SNAPSHOT_VALUE_NOT_TAKEN = "P125S02043";

	/**
	 *   CE ext type, but didn't register bobase class.
	 * 
	 */
	public static final String PLATFORM_BO_CLASS_NULL = "P125S02044";
	
	/**
	 *   BOAssociation can not be null.
	 * 
	 */
	public static final String PLATFORM_BO_ASSOCIATION_NOT_FOUND = "P125S02045";
	/**
	 *   Failed to send email with error , message is: .
	 * 
	 */
	public static final String PLATFORM_SEND_EMAIL_FAILED = "P125S02046";
	
	/**
	 *   The parameter of this method  must be  BOSignature or any subclass of BOSignature which is annotated with .
	 * 
	 */
	public static final String PLATFORM_CLASS_MISSING_ANNOTATION = "P125S02047";
	
	/**
	 *   The type of parameter of this method must be BOType.
	 * 
	 */
	public static final String PLATFORM_NOT_BO_TYPE = "P125S02048";

	/**
	 *   BOType is biz object type specified while signature  biz object type specified in signature.
	 * 
	 */
	public static final String PLATFORM_BO_TYPE_INVALID = "P125S02049";

	/**
	 *   Field not found.
	 * 
	 */
	public static final String PLATFORM_FIELD_NOT_FOUND = "P125S02050";
	
	/**
	 *   CE property name is invalid.
	 * 
	 */
	public static final String PLATFORM_PROPERTY_VALIDATION_ERROR = "P125B02051";
	
	
	/**
	 * Invalid UDO table information or UDT table information.
	 */
    public static final String PLATFORM_UDO_TABLE_INVALID_ERROR = "P125B02052";
    
    /**
	 * UDO table or UDT table does not exist.
	 */
    public static final String PLATFORM_UDO_NO_ENOUGH_TABLE = "P125B02053";
    
    /**
   	 * UDO table or UDT table miss some necessarily column.
   	 */
    public static final String PLATFORM_UDO_NO_ENOUGH_COLUMN = "P125B02054";
    
    /**
   	 * Invalid BO type.
   	 */
    public static final String PLATFORM_INVALID_BO_TYPE = "P125B02055";

	/**
	 * BO already exists.
	 */
    public static final String PLATFORM_BO_EXIST = "P125B02056";

	/**
	 * The node has not the property(header, row, child).
	 */
    public static final String PLATFORM_INVALID_UDO = "P125B02057";
    
    
    /**
     * Each code here is a compile-time constant, so Java copies its text into every class that
     * reads it. A changed value reaches those classes only after they are recompiled. Every value
     * in this class is distinct and ten characters long, for example P125B02058; keep both rules
     * when adding a code.
     */
    public static final String PLATFORM_INVALID_UDF_NAME = "P125B02058";
    
	/**
	 * The five-digit serial at the end is shared by the B and S codes alike, and each serial is
	 * used once. A new code takes one above the highest here, which is currently 02084, giving
	 * 02085.
	 */
	public static final String INVALID_UDO_NODE = "P125B02059";
	
	/**
	 * this user has not been found
	 */
	public static final String USER_NOT_FOUND = "P125B02060";

	/**
	 * this defaultValue does not exist
	 */
    public static final String DEFAULTVALUE_NONE = "P125B02061";

	/**
	 * this defaultValue is not allow
	 */
    public static final String USER_DEFAULTVALUE = "P125B02062";

	/**
	 * BO Id out of series
	 */
	public static final String BID_OUTOFSERIES = "P125B02063";

	/**
	 * BO Id is exist
	 */
	public static final String BID_ISEXIST = "P125B02064";

	/**
	 * BO Id not found
	 */
	public static final String BID_NOTFOUND = "P125B02065";
	
	/**
	 * BO Id namespace is invalid format
	 */
	 public static final String BID_NON_BONAMESPACE = "P125B02066";
	
	 /**
	  * BO Id bo name is invalid format
	  */
	public static final String BID_NON_BONAME = "P125B02067";

	/**
	 * BO Id name is invalid format
	 */
	public static final String BID_NON_NAME = "P125B02068";

	/**
	 * BO Id length less than 1
	 */
	public static final String BID_LEN_LESS_1 = "P125B02069";

	/**
	 * BO Id start number less than 1
	 */
	public static final String BID_SN_LESS_1 = "P125B02070";
	
	/**
	 * BO Id end number less than start number
	 */
	public static final String BID_EN_LESS_SN = "P125B02071";
	
	/**
	 * BO Id manual operation fail
	 */
	public static final String BID_MANUAL_ERROR = "P125B02072";

	/**
	 * BO Id delete fail error
	 */
	public static final String BID_DELETE_ERROR = "P125B02073";

	/**
	 * BO Id default value bobh error
	 */
	public static final String BID_DEFAULTVALUE_ERROR = "P125B02074";

	/**
	 * Codes follow serial order, not topic. The BID_ codes run from 02063 to 02074, break off
	 * here, and resume at 02079. A new BID_ code still takes the next free serial rather than a
	 * slot beside its group.
	 */
	public static final String QUARTZ_JOB_SUBMIT_ERROR = "P125B02075";
	
	/**
	 * Try to make patch only operation on newly added property.
	 */
	public static final String CANNOT_DELETE_ADDON_PROPERTY = "P125B02076";
	
	/**
	 * Lines without a Javadoc still take part in the numbering; 02077 is used here and cannot be
	 * given to another code.
	 */
	public static final String QUARTZ_JOB_QUERY_BY_GROUP_FAIL = "P125B02077";
	
	/**
	 * The value 02078 sits between the Quartz job codes and the later BID_ codes. Every serial
	 * from 02058 through 02084 is already taken in this class.
	 */
	public static final String SCHEDULER_PROPERTY_INVALID = "P125B02078";
	
	/**
	 * BO Id length less than BO Id start number
	 */
	public static final String BID_SN_LT_LEN = "P125B02079";
	
	/**
	 * BO Id total length too long
	 */
	public static final String BID_TOTAL_LEN = "P125B02080";

	/**
	 * DUPLICATED_NODE_TYPE and NON_NODE_TYPE_ERROR carry different values (02081 and 02004), so a
	 * caller that checks for one will not match the other.
	 */
	public static final String DUPLICATED_NODE_TYPE = "P125B02081";
	
	/**
	 * The name and namespace pattern checks have separate codes, 02082 and 02083. A failing name
	 * and a failing namespace therefore yield different values.
	 */
	public static final String INVALID_NAME_PATTERN = "P125B02082";

    /**
     * invalid namespace
     */
    public static final String INVALID_NAMESPACE_PATTERN = "P125B02083";
	/**
	 * Invalid reference BO type.
	 */
	public static final String INVALID_REFERENCE_BO_TYPE = "P125B02084";

    /**
	 * Private empty constructor.
	 */

	private BOFrwNSErrorCode() {
	}
}
