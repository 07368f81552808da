package com.sap.businessone.sld.cipher.dpapi;

import com.sap.sbo.mailer.util.LibraryLoader;

/**
 * User space part of the DPAPI wrapper; the native part lives in the jdpapi library.
 */
class DPAPI {
	/**
	 * Library name handed to LibraryLoader; the native methods below resolve against this library.
	 */
	private static final String DPAPI_DLL = "jdpapi-1.0";

	static {
		loadLibrary();
	}

	/**
	 * Runs once, from the static initializer, so the library is loaded before any native method of
	 * this class can be called.
	 */
	private static void loadLibrary() {
		LibraryLoader libLoader = new LibraryLoader();
		libLoader.loadLibrary(DPAPI_DLL);
	}

	/**
	 * Returns encrypted form of the string. The optional <code>entropy</code> 
	 * would provide extra strength to protect the encrypted data. 
	 * 
	 * @param plaintext The string to encrypt
	 * @param entropy Optional extra input used in the encryption
	 */
	static native byte[] CryptProtectData(String plaintext, byte[] entropy, boolean isUseMachineKey);

	/**
	 * Decrypts the <code>ciphertext</code> in clear form of string. The additional
	 * <code>entropy</code> used in DPAPI.CryptProtectData(String, byte[], boolean) must be provided,
	 * or this decrypting attempt would fail. 
	 * 
	 * @param ciphertext the encrypted string to decrypt
	 * @param entropy the additional entropy used in DPAPI.CryptProtectData(String, byte[], boolean). 
	 */
	static native String CryptUnprotectData(byte[] ciphertext, byte[] entropy);

	/**
	 * Returns a newly generated key as a string.
	 */
	static native String GenerateKey();
}
