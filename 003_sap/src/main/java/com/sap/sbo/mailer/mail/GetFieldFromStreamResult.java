package com.sap.sbo.mailer.mail;

/**
 * What EmailMsg.getFieldFromStream read: the field text and whether a line end stopped it.
 */
class GetFieldFromStreamResult {
	String formatStr;
	boolean bIsEOL;
}
