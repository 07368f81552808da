/*
 * The two index kinds an Index can declare; CPBTREE is the Index default.
 */
package com.sap.sbo.common.annotation;

public enum IndexType {
	BTREE,

	CPBTREE
}
