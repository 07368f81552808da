package com.sap.sbo.mailer.util;

import java.net.InetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * just util of wrap the OS' utils
 */
public class OsUtils {
  private static boolean isWindows=initWindows();

  private static boolean initWindows() {
    boolean ret=true;    
    String os = System.getProperty("os.name");    
    if(StringUtils.isNotBlank(os))
      ret=os.startsWith("Windows");
    return ret;
  }

  public static boolean isWindows() {
    return isWindows;
  }

  /**
   * get local host name
   * 
   * @return the first label of the local host name, or null if it is an IPv4 address or cannot be resolved
   */
  public static String getHostName() {
    String hostName;
    try {
      hostName = InetAddress.getLocalHost().getHostName();
      if (isIPV4(hostName))
        hostName = null;
      else {
        hostName = hostName.split("\\.")[0];
      }
    } catch (Exception e) {
      hostName = null;
    }
    return hostName;
  }

  private static boolean isIPV4(String name) {
    String[] sub = name.split("\\.");
    if (sub.length != 4)
      return false;
    for (String s : sub) {
      try {
        int i = Integer.parseInt(s);
        if (i < 0 || i > 255)
          return false;
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }
}
