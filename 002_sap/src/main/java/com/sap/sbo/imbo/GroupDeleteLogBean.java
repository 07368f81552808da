package com.sap.sbo.imbo;

/**
 * This table is designed to save delete log of all group messages.
 */
public class GroupDeleteLogBean {
}
