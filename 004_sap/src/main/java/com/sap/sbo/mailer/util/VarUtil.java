/*
 * Holds two shared integer constants, one for mail and one for fax.
 */
package com.sap.sbo.mailer.util;

public class VarUtil {
  public static final int MAIL_FIELD_NUM = 2;
  public static final int FAX_FIELD_NUM = 4;
}
