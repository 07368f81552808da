/*
 * Holds ten error code strings, P100B00001 through P100B00010, with one distinct value per
 * constant; the final class and private constructor keep it a holder of constants only.
 */
package com.sap.sbo.common.errorcode;

/**
 * C5bs Web模块的错误码常量类.
 */
public final class AnwWebErrorCode {

	private AnwWebErrorCode() {

	}

	/**
	 * The only constant here without a Javadoc; it takes the first value of the run.
	 */
	public static final String NOT_GUEST_USER = "P100B00001";

	
	/**
	 * 没找到指定的文件
	 */
	public static final String FILEUD_ATTACH_NOT_FOUND = "P100B00002";

	/**
	 * 附件不存在
	 */
	public static final String ATTACHMENT_DOES_NOT_EXIST = "P100B00003";

	/**
	 * 没有权限访问附件
	 */
	public static final String NO_AUTHORIZATION_ACCESS_ATTACHMENT = "P100B00004";

	/**
	 * 附件文件类型不正确
	 */
	public static final String INVALID_FILE_TYPE = "P100B00005";

	/**
	 * 不能上传空文件
	 */
	public static final String NOT_UPLOAD_EMPTY_FILE = "P100B00006";

	/**
	 * inner error for virus scan.
	 */
	public static final String VIRUS_SCANNER_FAIL = "P100B00007";
	
	/**
	 * 错误的BO对象
	 */
	public static final String WRONG_BO_ENTITY = "P100B00008";
	
	/**
	 * 文件上传失败
	 */
	public static final String UPLOAD_FILE_FAILED = "P100B00009";
	
	/**
	 * 不支持导出pdf
	 */
	public static final String UNSUPPORT_EXPORT_PDF = "P100B00010";

}
