/*
 * Declares native methods backed by the DataConv library, which the static block loads once when
 * the class is initialized; the local subclass is needed because LoadLibrary's loading constructor
 * is protected.
 */
package com.sap.businessone.dboperation;

import com.sap.businessone.base.LoadLibrary;

public class DataConvJNI {
  static {
    class MyLoad extends LoadLibrary {
      public MyLoad() {
        super(new String[]{"DataConv"});
      }
    }

    new MyLoad();
  }

  public native byte[] getCreateDateStr(long sysDate, byte[] companyDBGuid);
  public native int getRemainDays(byte[] companyDBGuid, int lockTime, long sysDate);
  public native boolean isInTrail(String type, boolean ssl, byte[] sysID, byte[] companyDBGuid, int lockTime, long sysDate);
  public native String decrypt(byte[] str);
}
