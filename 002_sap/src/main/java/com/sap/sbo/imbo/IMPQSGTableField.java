/*
 * Table and column names for IMQSG, covering content, weight, creation time, owner and language.
 */
package com.sap.sbo.imbo;

class IMPQSGTableField {
	public static final String QSGTable = "IMQSG";
	public static final String QSGId = "Id";
	public static final String QSGContent = "Content";
	public static final String QSGWeight = "Weight";
	public static final String QSGCreateTime = "Time";
	public static final String QSGOwner = "Owner";
	public static final String QSGLanguage = "Language";
}
