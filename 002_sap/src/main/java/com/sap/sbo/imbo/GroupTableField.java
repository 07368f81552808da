/*
 * Names of the group table and its columns, used for column-name lookups in GroupObject.
 */
package com.sap.sbo.imbo;

class GroupTableField {
	public static final String GroupTable = "IMGRP";
	public static final String groupId = "Id";
	public static final String groupName = "GrpName";
	public static final String groupCreateTime = "CrtTime";
	public static final String groupChannel = "Channel";
}
