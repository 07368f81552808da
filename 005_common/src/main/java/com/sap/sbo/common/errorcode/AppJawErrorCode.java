package com.sap.sbo.common.errorcode;

/**
 * C5bs Jaw模块的错误码常量类.
 */
public final class AppJawErrorCode {

	/**
	 * Holds constants only, and the private constructor prevents instantiation.
	 */
	private AppJawErrorCode() {

	}

	/**
	 * The ten-character codes run without gaps from P101B02003 to P101B02017, so the next free
	 * value is P101B02018.
	 */
	public static final String SAMPLE_ERROR_CODE = "P101B02003";

	public static final String STAGE_INPUT_INTEGER = "P101B02004";
	
	public static final String WrongFinancePeriod = "P101B02005";
	
	public static final String CONTACT_NOT_ASSIGN = "P101B02006";
	
	public static final String CONTACT_HAS_ASSIGN = "P101B02007";
	
	public static final String CONTACT_NOT_ASSIGN_VENDOR = "P101B02008";
	
	public static final String CONTACT_HAS_ASSIGN_VENDOR = "P101B02009";
	
	/**
	 * The item and variant codes below are thirteen characters long and start with P101B02014, the
	 * same value as NO_READ_METHOD. Matching codes by prefix would therefore mix them up. That
	 * series runs up to P101B02014021.
	 */
	public static final String PAYMENT_AMOUNT_POSITIVE = "P101B02010";
	
	/**
	 * TeamName 为空
	 */
	public static final String EMPTY_TEAM_NAME = "P101B02011";
	
	/**
	 * TeamName重复
	 */
	public static final String DUPLICATE_TEAM_NAME = "P101B02012";
	
	/**
	 * 更新appuser时查询duplicate的user是多个
	 */
	public static final String DUPLICATION_USER_FOUND = "P101B02013";
	
	/**
	 * reflection调用getXX方法错误
	 */
	public static final String NO_READ_METHOD = "P101B02014";
	
	/**
	 * reflection方法调用错误
	 */
	public static final String METHOD_INVOKE_ERROR = "P101B02015";
	
	/**
	 * reflection调用setXX方法错误
	 */
	public static final String NO_SET_METHOD = "P101B02016";
	
	/**
	 * Housebank key 不支持修改
	 */
	public static final String HOUSEBANK_BANK_KEY_CHAGE_ERROR = "P101B02017";

	/**
	 * ItemCode Duplicated. 
	 */
	public static final String ITEM_CODE_DUPLICATED = "P101B02014001";

	/**
	 * Item variant duplicated. 
	 */
	public static final String ITEM_VARIANTS_DUPLICATED = "P101B02014002";

	/**
	 * variant value duplicated. 
	 */
	public static final String VARIANTS_VALUE_DUPLICATED = "P101B02014003";


	/**
	 * variant code duplicated. 
	 */
	public static final String VARIANT_CODE_DUPLICATED = "P101B02014004";


	/**
	 * variant cannot be deleted. 
	 */
	public static final String VARIANT_CANNOT_BE_DELETE = "P101B02014005";
	
	/**
	 * variant value cannot be deleted. 
	 */
	public static final String VARIANT_VALUE_CANNOT_BE_DELETE = "P101B02014006";
	
	
	/**
	 * variant value cannot be updated. 
	 */
	public static final String VARIANT_VALUE_CANNOT_BE_UPDATE = "P101B02014007";
	
	/**
	 * in sku party, the item variants not in item scope. 
	 */
	public static final String ITEM_VARIANTS_NOT_IN_SCOPE = "P101B02014008";
	
	/**
	 * item active variants in use cannot be modified. 
	 */
	public static final String ITEM_ACTIVE_VARIANTS_IN_USE = "P101B02014009";
	
	
	/**
	 * system value cannot be deleted. 
	 */
	public static final String SYSTEM_VALUE_CANNOT_BE_DELETE = "P101B02014010";
	
	/**
	 * item active variants in db has no all field in BO. 
	 */
	public static final String ITEM_ACTIVE_VARIANTS_NOT_ALIGN_IN_DB = "P101B02014011";
	
	/**
	 * SKU variant values cannot modified. 
	 */
	public static final String SKU_CANNOT_MODIFY_VARIANT_VALUES = "P101B02014012";
	
	/**
	 * some variant has no value. 
	 */
	public static final String SKU_SOME_VARIANT_HAS_NO_VALUE = "P101B02014013";
	
	/**
	 * active varaints in item not contains all variants used in SKU. 
	 */
	public static final String ITEM_ACTIVE_VARS_NOT_CONTAINS_ALL_USED_VARIANTS = "P101B02014014";
	
	/**
	 * item is in use cannot be modified. 
	 */
	public static final String MAIN_ITEM_IN_USE = "P101B02014015";
	
	/**
	 * SKU parent code cannot be modified. 
	 */
	public static final String SKU_PARENTCODE_CANNOT_BE_MODIFIED = "P101B02014016";
	
	/**
	 * internal reconciliation doc payment mean as cash . 
	 */
	public static final String INTERNAL_RECONCILIATION_DOC_PAYMENT_MEAN_CASH = "P101B02014017";
	
	/**
	 * internal reconciliation doc payment mean as bank . 
	 */
	public static final String INTERNAL_RECONCILIATION_DOC_PAYMENT_MEAN_BANK = "P101B02014018";
	
	/**
	 * product has no active variants . 
	 */
	public static final String Product_NO_ACTIVE_VARIANTS = "P101B02014019";
	
	/**
	 * product used by customer cannot be deleted . 
	 */
	public static final String OD_CANNT_DEL_USED_CUSTOMER = "P101B02014020";
	
	/**
	 * product used by vendor cannot be deleted . 
	 */
	public static final String OD_CANNT_DEL_USED_VENDOR = "P101B02014021";

}
