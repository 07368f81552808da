/*
 * Holds six error code strings in two runs, P102B02001 to 02003 and P102B02101 to 02103; it is a
 * final class with a private constructor, used only for its constants.
 */
package com.sap.sbo.common.errorcode;

/**
 * C5bs Mdi模块的错误码常量类.
 */
public final class AppMdiErrorCode {

	private AppMdiErrorCode() {
	}

	/**
	 * 数据处理错误
	 */
	public static final String TASK_PROCESSING_ERROR = "P102B02001";
	
	/**
	 * 无任务
	 */
	public static final String TASK_NOTASK_ERROR = "P102B02002";
	
	/**
	 * 无法连接到消息队列
	 */
	public static final String TASK_QUEUE_UNAVAILABLE = "P102B02003";
	
	/**
	 * 无效locale：模板中的locale无效
	 */
	public static final String TASK_LOCALE_INVALID = "P102B02101";
	
	/**
	 * sheet名称不匹配：模板中的sheet名称与类型中定义的名称不匹配
	 */
	public static final String TASK_SHEET_INVALID = "P102B02102";
	
	/**
	 * 无效模板：模板文件格式不正确
	 */
	public static final String TASK_TEMPLATE_INVALID = "P102B02103";
}
