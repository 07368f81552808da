package com.sap.businessone.sld.cipher.dpapi;

import com.sap.sbo.mailer.util.LibraryLoader;

class DPAPI {
	private static final String DPAPI_DLL = "jdpapi-1.0";

	static {
		loadLibrary();
	}

	private static void loadLibrary() {
		LibraryLoader libLoader = new LibraryLoader();
		libLoader.loadLibrary(DPAPI_DLL);
	}

	static native byte[] CryptProtectData(String plaintext, byte[] entropy, boolean isUseMachineKey);

	static native String CryptUnprotectData(byte[] ciphertext, byte[] entropy);

	static native String GenerateKey();
}
