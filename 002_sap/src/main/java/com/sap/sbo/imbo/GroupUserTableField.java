/*
 * Member table and column names that GroupObject uses to read rows by column.
 */
package com.sap.sbo.imbo;

class GroupUserTableField {
	public static final String groupUserTable = "IMGP1";
	public static final String groupUserId = "Id";
	public static final String groupUserGrpId = "GrpId";
	public static final String groupUserCode = "UsrCode";
}
