/*
 * Turns a string into Base64 text through one shared DataProtector, and turns such text back into
 * the plain string. Both directions catch every exception, log it and return an empty string, so
 * callers can only spot a failure by checking for that empty value.
 */
package com.sap.sbo.mailer.util;

import com.sap.businessone.sld.cipher.dpapi.DataProtector;
import com.sap.sbo.sldclient.util.BASE64Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherUtils {
    private static Logger logger = LoggerFactory.getLogger(CipherUtils.class);
    private static DataProtector protector = new DataProtector(true);

    public static String encrypt(final String input) {
        String output = "";

        try {
            output = BASE64Util.convertToBASE64(protector.protect(input));
        } catch (Exception e) {
            logger.error("CipherUtils.encrypt:", e);
            e.printStackTrace();
        }
        return output;
    }

    public static String decrypt(String input) {
        // Null or empty input comes back unchanged, without reaching the protector.
        if (input == null || input.length() == 0) {
            return input;
        }

        String output = "";

        try {
            //remove sp , \n, \r

            input = input.replace("\r", "");
            input = input.replace("\n", "");
            input = input.replace(" ", "");
            output = protector.unprotect(BASE64Util.convertFromBASE64toByteArray(input));

        } catch (Exception e) {
            logger.error("CipherUtils.decrypt:", e);
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Prints the protected form of the first command-line argument.
     */
    public static void main(String[] args) {
        System.out.println(encrypt(args[0]));
    }
}
