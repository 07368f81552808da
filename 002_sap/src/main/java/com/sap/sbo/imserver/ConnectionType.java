/*
 * Enumerates four connection kinds: invalid, userList, chat and all.
 */
package com.sap.sbo.imserver;

public enum ConnectionType
{
	invalid,
	userList,
	chat,
	all;
}
