package com.sap.sbo.sldclient.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>class StringUtil.</p>
 *
 *
 */
public class StringUtil {

    private static final Logger logger = LoggerFactory.getLogger(StringUtil.class);

    private static final String[] units = new String[] { "Bytes", "KB", "MB", "GB", "TB" };

    /**
     * Return a quote-string of the input string
     * 
     * @param field
     * @return
     */
    public static String quote(String field) {
        // Anything isEmpty rejects, such as "null", comes back as two bare quotes.
        if (isEmpty(field)) {
            return "\"\"";
        }
        return "\"" + field + "\"";
    }

    /**
     * Check if the string is empty
     * 
     * @param field
     * @return Boolean empty flag
     */
    public static boolean isEmpty(String field) {
        // Whitespace-only text and the words NULL, undefined and NaN (any case, surrounding blanks
        // ignored) count as empty here, so every caller treats them like null.
        if (field == null || field.isEmpty() || field.trim().equals("") || field.trim().equalsIgnoreCase("NULL")
                || field.trim().equalsIgnoreCase("undefined") || field.trim().equalsIgnoreCase("NaN")) {
            return true;
        }
        return false;
    }

    /**
     * convert string with the given date format to java.sql.Date.
     * 
     * @param dateString
     * @return
     * @throws Exception
     */
    public static Date string2Date(String dateString) throws Exception {
        java.util.Date timeDate = null;

        // Empty-like input gives the current time, not an error.
        if (isEmpty(dateString)) {
            timeDate = new java.util.Date();
        } else {
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            // make the parsing for date strict
            dateFormat.setLenient(false);
            // Because parsing is strict, a value like month 13 throws ParseException instead of
            // rolling over into the next year.
            timeDate = dateFormat.parse(dateString);
        }
        return new Date(timeDate.getTime());
    }

    /**
     * Get size with unit (default)
     * 
     * @param size
     * @return
     */
    public static String getSizeWithUnit(long size) {
        return getSizeWithUnit(size, 0);
    }

    public static String getSizeWithUnit(double size) {
        return getSizeWithUnit(size, 0);
    }

    /**
     * Get size with unit
     */
    public static String getSizeWithUnit(double size, int decimal) {
        // Negative sizes give an empty string, not an exception.
        if (size < 0) {
            return "";
        }

        int i = 0;
        while (size >= 1024) {
            size /= 1024;
            i++;

            // The loop stops at index 4, so units[i] never goes past "TB", and larger sizes are
            // shown as many TB.
            if (i == 4) {
                break;
            }
        }

        if (decimal == 0) {
            // With no decimals, 1536 becomes 1.5 KB and rounds to "2 KB". Any other decimal value
            // always gives two fraction digits in the default locale's format, for example "1.50
            // KB".
            return String.valueOf(Math.round(size)) + " " + units[i];
        } else {
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);

            return df.format(size) + " " + units[i];
        }
    }

    /**
     * Get size with unit
     */
    public static String getSizeWithUnit(String sizeStr, int decimal) {
        if (isEmpty(sizeStr)) {
            return "";
        }

        double size = 0;

        try {
            // Unparseable text is logged and treated as 0, so the result is "0 Bytes".
            size = Double.valueOf(sizeStr);
        } catch (NumberFormatException ex) {
            logger.warn("Unexpected exception on translating: " + ex.getMessage(), ex);
        }

        return getSizeWithUnit(size, decimal);
    }

    /**
     * Get size with unit, rounded to a whole number
     * 
     * @param sizeStr
     * @return
     */
    public static String getSizeWithUnit(String sizeStr) {
        if (isEmpty(sizeStr)) {
            return "";
        }

        double size = 0;

        try {
            size = Double.valueOf(sizeStr);
        } catch (NumberFormatException ex) {
            logger.warn("Unexpected exception on translating: " + ex.getMessage(), ex);
        }

        return getSizeWithUnit(size, 0);
    }

    /**
     * Return string without null
     * 
     * @param str
     * @return
     */
    public static String printWithoutNull(String str) {
        if (isEmpty(str)) {
            return "";
        }
        return str;
    }

    /**
     * Parse port from JDBC url
     * 
     * @param jdbcUrl
     * @return
     */
    public static String getPortFromJdbcUrl(String jdbcUrl) {
        if (isEmpty(jdbcUrl)) {
            return null;
        }

        StringBuilder sb = new StringBuilder(jdbcUrl);

        // get rid of parameters
        int index = sb.lastIndexOf("?");
        if (index > 0) {
            sb.delete(index, sb.length());
        }

        // get rid of protocol prefix
        int slashesIndex = sb.indexOf("//");
        if (slashesIndex > -1) {
            sb.delete(0, slashesIndex + 2);
        }

        // get rid of db name
        index = sb.lastIndexOf("/");
        if (index > 0) {
            sb.delete(index, sb.length());
        }

        // get rid of instance name
        index = sb.lastIndexOf(";");
        if (index > 0) {
            sb.delete(index, sb.length());
        }

        // the rest is ip:port. Get the port number
        int colonIndex = sb.lastIndexOf(":");
        // With no colon left, the URL carries no port.
        if (colonIndex < 0) {
            return null;
        }

        return sb.substring(colonIndex + 1);
    }

    /**
     * Parse IP from JDBC url
     * 
     * @param jdbcUrl
     * @return
     */
    public static String getHostFromJdbcUrl(String jdbcUrl) {
        if (isEmpty(jdbcUrl)) {
            return null;
        }

        StringBuilder sb = new StringBuilder(jdbcUrl);

        // get rid of parameters
        int questionMarkIndex = sb.lastIndexOf("?");
        if (questionMarkIndex > -1) {
            sb.delete(questionMarkIndex, sb.length());
        }

        // get rid of protocol prefix
        int slashesIndex = sb.indexOf("//");
        if (slashesIndex > -1) {
            sb.delete(0, slashesIndex + 2);
        }

        // for the string with port
        if (sb.indexOf(":") > -1) {
            // The host is the text before the first colon. Without a colon, everything after "//"
            // is returned, including any "/db" part.
            String[] addr = sb.toString().split(":");
            if (addr != null && addr[0] != null) {
                return addr[0];
            }
        }

        return sb.toString();
    }

    /**
     * Convert string to input stream
     * 
     * @param str
     * @return
     */
    public static InputStream getInputStream(String str) {
        if (str == null) {
            return null;
        }

        // This uses the platform default charset.
        return new ByteArrayInputStream(str.getBytes());
    }

    /**
     * Escape illegal chars in string
     * 
     * @param str
     * @return
     */
    public static String escape(String str) {
        if (str == null) {
            return null;
        }

        // "&" must be replaced first, or the ampersands in the entities added below would be
        // escaped a second time.
        str = str.replace("&", "&amp;");
        str = str.replace("<", "&lt;");
        str = str.replace(">", "&gt;");
        str = str.replace("'", "&#039;");
        str = str.replace("\"", "&quot;");

        return str;
    }

    /**
     * Parse string value to integer
     * 
     * @param strValue
     * @return
     */
    public static int parseInt(String strValue) {
        // -1 is returned for null, empty or unparseable input, so a real "-1" cannot be told apart
        // from a failure.
        if (strValue == null || strValue.isEmpty()) {
            return -1;
        }

        try {
            return Integer.parseInt(strValue);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            return -1;
        }
    }

    /**
     * Parse string value to long
     * 
     * @param strValue
     * @return
     */
    public static long parseLong(String strValue) {
        if (strValue == null || strValue.isEmpty()) {
            return -1;
        }

        try {
            return Long.parseLong(strValue);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            return -1;
        }
    }

    /**
     * Replace the linebreaks with two spaces
     * 
     * @param strValue
     * @return
     */
    public static String replaceLineBreak(String strValue) {
        if (isEmpty(strValue)) {
            return strValue;
        }

        String seperator = System.getProperty("line.separator");
        String tmp = strValue.replaceAll(seperator, "  ");
        // "\r\n" is handled before "\n" so that a CRLF becomes two spaces and not a stray "\r". A
        // lone "\r" is kept.
        tmp = tmp.replaceAll("\r\n", "  ");
        tmp = tmp.replaceAll("\n", "  ");
        return tmp;
    }

    /**
     * Encode URL
     * 
     * @param strUrl
     * @return
     */
    public static String encodeURL(String strUrl) {
        try {
            return URLEncoder.encode(strUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("Failed on URL encoding", e);
        }

        return null;
    }

    /**
     * Decode URL
     * 
     * @param strValue
     * @return
     */
    public static String decodeURL(String strValue) {
        try {
            return URLDecoder.decode(strValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("Failed on URL decoding", e);
        }

        return null;
    }

    /**
     * Get substring followed by the replacement
     * 
     * @param strValue
     * @param endIndex
     * @return
     */
    private static String substring(String strValue, int endIndex, String replacement) {
        if (isEmpty(strValue)) {
            return strValue;
        }

        // Text shorter than endIndex is returned unchanged. Text of exactly endIndex length still
        // gets the replacement. For example, "abcdef" with 3 gives "abc...".
        if (strValue.length() < endIndex) {
            return strValue;
        }
        return strValue.substring(0, endIndex) + replacement;
    }

    /**
     * Get substring with ...
     * 
     * @param strValue
     * @param endIndex
     * @return
     */
    public static String substring(String strValue, int endIndex) {
        return substring(strValue, endIndex, "...");
    }
}
