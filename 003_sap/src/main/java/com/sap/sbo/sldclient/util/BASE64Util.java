package com.sap.sbo.sldclient.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Util {

    public static String convertToBASE64(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped, so wrapped text
     * decodes too.
     */
    public static byte[] convertFromBASE64toByteArray(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }

    /** The decoded bytes as UTF-8 text. */
    public static String convertFromBASE64(String text) {
        return text == null ? null : new String(convertFromBASE64toByteArray(text), StandardCharsets.UTF_8);
    }
}
