package com.sap.sbo.mailer.util;

import com.sap.businessone.sld.cipher.dpapi.DataProtector;
import com.sap.sbo.sldclient.util.BASE64Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherUtils {
	
	private static Logger logger = LoggerFactory
			.getLogger(CipherUtils.class);
	
	private static DataProtector protector = new DataProtector(true);
	
	/**
	 * Returns "" instead of throwing when protection or encoding fails.
	 */
	public static String encrypt(String input) {
		String output = "";
		try {
			output = BASE64Util.convertToBASE64(protector.protect(input));
		} catch (Exception e) {
			logger.error("CipherUtils.encrypt:", e);
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Returns "" on any failure. Line breaks and spaces are stripped first so that wrapped Base64
	 * text still decodes.
	 */
	public static String decrypt(String input) {
		String output = "";
		try {
			// remove the wrap
			input = input.replace("\r", "");
			input = input.replace("\n", "");
			input = input.replace(" ", "");
			
			output = protector.unprotect(BASE64Util
					.convertFromBASE64toByteArray(input));
		} catch (Exception e) {
			logger.error("CipherUtils.decrypt:", e);
			e.printStackTrace();
		}
		return output;
	}
	
	/**
	 * Prints the encrypted form of the first argument.
	 */
	public static void main(String[] args) {
		System.out.println(encrypt(args[0]));
	}

}
