/*
 * Turns command-line arguments into one operation and a value, then prints the result of
 * encrypting, decrypting, protecting or unprotecting that value. parseArgs fills the three static
 * fields and main reads them afterwards. Encrypt and decrypt go through the ODCipher singleton,
 * which is first set up from the key file. Protect and unprotect build a SecureKeyCipher directly
 * and need no key file.
 */
package com.sap.sbo.securestorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CommandLineCipher {
	enum OPERATION {
		ENCRYPT, DECRYPT, HELP,PROTECT,UNPROTECT
	}

	static String keyFile = null;
	static OPERATION op = null;
	static String value = null;

	public static void main(String[] args) throws FileNotFoundException {
		parseArgs(args);

		if (null == op || op == OPERATION.HELP) {
			 printUsage();
			 System.exit(0);
		}

		// A key file is required only for ENCRYPT and DECRYPT, because only those paths use
		// ODCipher.
		if (null == keyFile && op != OPERATION.PROTECT && op != OPERATION.UNPROTECT) {
			 printUsage();
			 System.exit(1);
		}
		if (null != keyFile) {
			// Replacing the singleton here keeps getInstance below from falling back to the
			// lpskeyfile system property.
			ODCipher.init(new FileInputStream(new File(keyFile)));
		}

		switch (op) {
		case ENCRYPT:
			System.out.println(ODCipher.getInstance().encrypt(value));
			break;
		case DECRYPT:
			System.out.println(ODCipher.getInstance().decrypt(value));
			break;
		case PROTECT:
		    System.out.println(new SecureKeyCipher().protectData(value));
		    break;
		case UNPROTECT:
		    System.out.println(new SecureKeyCipher().unprotectData(value));
		default:
		}
	}

	public static void printUsage() {
		System.out.println("Encryption/Decyrption Utility of SAP Business One OnDemand:");

		System.out
				.println("CommandLineCipher -keyfile a.txt -enc textToBeEncrypted\n"
						+ "CommandLineCipher -keyfile a.txt -dec textToBeDecrypted\n"
						+ "CommandLineCipher -help");
	}

	/**
	 * Later flags override earlier ones, so "-enc -dec x" decrypts, and each non-flag argument
	 * overwrites value, so the last one wins.
	 */
	public static void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-ENC") || args[i].equalsIgnoreCase("-ENCRYPT")) {
				op = OPERATION.ENCRYPT;
			} else if (args[i].equalsIgnoreCase("-DEC") || args[i].equalsIgnoreCase("-DECRYPT")) {
				op = OPERATION.DECRYPT;
			} else if (args[i].equalsIgnoreCase("-PROT") || args[i].equalsIgnoreCase("-PROTECT")) {
		          op = OPERATION.PROTECT;
			} else if (args[i].equalsIgnoreCase("-UNPROT") || args[i].equalsIgnoreCase("-UNPROTECT")) {
                  op = OPERATION.UNPROTECT;
			} else if (args[i].toLowerCase().startsWith("-h")) {
				op = OPERATION.HELP;
			} else if (args[i].equalsIgnoreCase("-KEYFILE")) {
				// The path must be the next argument and must not start with "-"; otherwise usage
				// is printed and the process exits with status 1.
				if (i != args.length - 1 && !args[i + 1].startsWith("-")) {
					keyFile = args[i + 1];
					i++;
				} else {
					printUsage();
					System.exit(1);
				}
			} else {
				value = args[i];
			}
		}
	}

}
