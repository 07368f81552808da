/*
 * Reads Windows registry values by running the reg query command through CMDUtils.runCmd and
 * taking the value text from its output. Both public readers run the command up to three times,
 * sleeping one second before each retry on null or empty output, and return null or 0 instead of
 * throwing.
 */
package com.sap.sbo.mailer.util;

/**
 * Utility of registers access
 */
public class RegUtils {
  /**
   * Put before every key, so callers pass only the path below this node.
   */
  private static final String SBO_REGKEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\SAP\\";

  public static String regQuery(int id, final String key, final String valueName) {

    String keyInner = key;
    keyInner = SBO_REGKEY + keyInner;
    String result;
    try {
      result = CMDUtils.runCmd(id, "reg", "query", keyInner, "/v", valueName);

      // Empty output is retried, but an answer starting with ERROR: is checked only after this
      // first call and ends the lookup at once.
      if (null == result || result.isEmpty()) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        }
        result = CMDUtils.runCmd(id, "reg", "query", keyInner, "/v", valueName);
        if (null == result || result.isEmpty()) {
          try {
            Thread.sleep(1000);
          } catch (Exception e) {
          }
          result = CMDUtils.runCmd(id, "reg", "query", keyInner, "/v", valueName);
        }
      } else if (result.startsWith("ERROR:")) {
        return null;
      }
      // A REG_SZ tag is tried first; if it is absent, REG_EXPAND_SZ is tried, and a failure there
      // falls to the outer catch, giving null.
      try {
        result = getValueFromReg(result, "REG_SZ");
      } catch (Exception e) {
        result = getValueFromReg(result, "REG_EXPAND_SZ");
      }
      return result;
    } catch (Exception e) {
      return null;
    }
  }

  public static int regQueryInt(int id, String key, final String valueName) {

    key = SBO_REGKEY + key;
    String result;
    try {
      result = CMDUtils.runCmd(id, "reg", "query", key, "/v", valueName);

      if (null == result || result.isEmpty()) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        }
        result = CMDUtils.runCmd(id, "reg", "query", key, "/v", valueName);
        if (null == result || result.isEmpty()) {
          try {
            Thread.sleep(1000);
          } catch (Exception e) {
          }
          result = CMDUtils.runCmd(id, "reg", "query", key, "/v", valueName);
        }
      } else if (result.startsWith("ERROR:")) {
        return 0;
      }
      result = getValueFromReg(result, "REG_DWORD");
      // The DWORD is printed in hex, so 0x1e becomes 1e and parses to 30.
      result = result.startsWith("0x") ? result.substring(2) : result;
      return Integer.parseInt(result, 16);
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Returns the trimmed text after the first occurrence of the type tag, so "Hosting REG_DWORD
   * 0x1" with REG_DWORD gives 0x1; throws when the tag is missing or nothing follows it.
   */
  private static String getValueFromReg(String result, String keyType) {
    int index = result.indexOf(keyType);
    if (index == -1) {
      throw new IllegalArgumentException();
    }
    result = result.substring(index + keyType.length());
    result = result.trim();
    if (result.isEmpty()) {
      throw new IllegalArgumentException();
    }
    return result;
  }

  /**
   * Manual check that reads one string value and one integer value and prints both.
   */
  public static void main(String[] args) {

    String val = RegUtils.regQuery(0, "SAP Manage", "SLDAddress");
    System.out.println(val);
    int valInt = RegUtils.regQueryInt(0, "SAP Manage", "Hosting");
    System.out.println(valInt);
  }

}
