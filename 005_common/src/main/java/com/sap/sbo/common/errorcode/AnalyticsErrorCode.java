/*
 * Holds error code strings as public constants, each described by its own Javadoc. The values run
 * from P120B02003 to P120B02027 and then from P120B03001 to P120B03004. No two constants share a
 * value, not even INVALID_REPO and INVALID_DATASOURCE_ID. These are compile-time String constants,
 * so javac copies each value into every class that refers to it, and changing a value means
 * recompiling those classes too.
 */
package com.sap.sbo.common.errorcode;

/**
 * C5bs Analytics模块的错误码常量类.
 */
public final class AnalyticsErrorCode {

	/**
	 * Together with the final class, the private constructor means the type cannot be instantiated
	 * or subclassed; it exists only to group the constants.
	 */
	private AnalyticsErrorCode() {

	}

	/**
	 * Has no Javadoc; its value opens the 02xxx run, which the following constants continue in
	 * declaration order.
	 */
	public static final String SAMPLE_ERROR_CODE = "P120B02003";
	
	/**
	 * FilterType 输入字符串无效.
	 */
	public static final String INVALID_CHAR = "P120B02004";
	
	/**
	 * 无效的Provider，BO找不到所属的Provider.
	 */
	public static final String INVALID_PROVIDER = "P120B02005";
	
	/**
	 * BO Property指向的Association没有定义.
	 */
	public static final String ASSO_NOT_FOUND = "P120B02006";
	
	/**
	 * BO Property类型不匹配
	 */
	public static final String WRONG_ASSO = "P120B02007";
	
	/**
	 * BO Identifier无法被识别.
	 */
	public static final String INVALID_BO_ID = "P120B02008";

	/**
	 * Invalid data source id.
	 */
	public static final String INVALID_REPO = "P120B02009";
	
	/**
	 * 行列表的列的类型无效.
	 */
	public static final String INVALID_PROP_TYPE = "P120B02010";
	
	/**
	 * 多个主键时取ID值不支持.
	 */
	public static final String MULTI_KEY_NOT_SUPPORT = "P120B02011";
	
	/**
	 * Property not found in BO.
	 */
	public static final String PROP_NOT_FOUND = "P120B02012";
	
	/**
	 * Property descriptor中的属性field中指定的不是Enum.
	 */
	public static final String NOT_ENUM = "P120B02013";
	
	/**
	 * Enum类中没有名称为enumName的成员.
	 */
	public static final String NO_ENUM_MEMBER = "P120B02014";
	
	/**
	 * System report不允许被删除
	 */
	public static final String SYSTEM_FORBID = "P120B02015";
	
	/**
	 * 非法的报表名称(空白名称)
	 */
	public static final String ILLEGAL_BLANK_NAME = "P120B02016";
	
	/**
	 * 查询错误
	 */
	public static final String WRONG_QUERY = "P120B02017";
	/**
	 * 操作不支持
	 */
	public static final String OP_NOT_SUPPORT = "P120B02018";
	
	/**
	 * JSON格式化错误
	 */
	public static final String JSON_PARSER_ERROR = "P120B02019";

    /**
	 * 输入数据源不合法
	 */
	public static final String INVALID_DATASOURCE_ID = "P120B02020";

    /**
     * 报表未找到
     */
	public static final String REPORT_NOT_FOUND = "P120B02021";

    /**
     * 输入报表ID不合法
     */
	public static final String INVALID_REPORT_ID = "P120B02022";

    /**
     * KPI未找到
     */
	public static final String KPI_NOT_FOUND = "P120B02023";

    /**
     * 输入KPI ID不合法
     */
	public static final String INVALID_KPI_ID = "P120B02024";

    /**
     * 数据源未找到
     */
	public static final String DATASOURCE_NOT_FOUND = "P120B02025";

    /**
     * 输入附件ID不合法
     */
	public static final String INVALID_ATTACHMENT_ID = "P120B02026";

	/**
	 * 无效查询条件
	 */
	public static final String NOT_VALID_QUERY = "P120B02027";

	/**
	 * BIRT报表格式无效
	 */
	public static final String INVALID_REPORT_FORMAT = "P120B03001";
	
	/**
	 * BIRT报表内容无效
	 */
	public static final String INVALID_REPORT_CONTENT = "P120B03002";
	
	/**
	 * BIRT报表内容空，无法编辑
	 */
	public static final String ERROR_REPORT_CONTENT = "P120B03003";
	
	/**
	 * Namespace和报表名称无效，导出报表报错
	 */
	public static final String INVALID_NAMESPACE_AND_NAME = "P120B03004";

}
