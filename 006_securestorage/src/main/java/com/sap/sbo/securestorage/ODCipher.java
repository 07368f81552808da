/*
 * Process-wide holder of a protected master key that encrypts and decrypts strings, with Base64 on
 * the ciphertext side. The key is the first line of a stream, Base64-decoded. getInstance lazily
 * builds the instance from the lpskeyfile system property. init replaces it from a given stream or
 * string, and clear drops it so the next getInstance reloads. The cipher work is delegated to a
 * SecureKeyCipher together with the stored protected key.
 */
package com.sap.sbo.securestorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODCipher {
	private static final Logger LOG = LoggerFactory.getLogger(ODCipher.class);

	private byte[] protectedMasterKey;

	private static ODCipher INSTANCE;

	private final Encryptor secureKeyCipher;

	private ODCipher() {

		InputStream inputStream = null;
		// The property is tried first as a URL; a plain path such as "keys/a.txt" makes new URL
		// throw MalformedURLException, an IOException, so it is then looked up as a classpath
		// resource.
		String keyfile = System.getProperty("lpskeyfile");
		LOG.info("Read keyfile from system propert, value<" + keyfile + ">");
		if (null == keyfile) {
			throw new IllegalStateException("Can't init ODCypher key: system property lpskeyfile is not set");
		}
		try {
			URL url = new URL(keyfile);
			inputStream = url.openStream();
		} catch (IOException e) {
			// A missing resource yields null, which makes initializeFromStream fail with an
			// IllegalStateException.
			inputStream = ODCipher.class.getClassLoader().getResourceAsStream(keyfile);
		}
		initializeFromStream(inputStream);
		secureKeyCipher = new SecureKeyCipher();
	}

	/**
	 * Initialize the cypher with input stream.
	 */
	private ODCipher(InputStream inputStream) {
		initializeFromStream(inputStream);
		secureKeyCipher = new SecureKeyCipher();
	}

	private ODCipher(String str) {
		setProtectedMasterKey(str);
		secureKeyCipher = new SecureKeyCipher();
	}

	private void initializeFromStream(InputStream inputStream) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			// Only the first line is used; anything after it is ignored.
			String str = reader.readLine();
			setProtectedMasterKey(str);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Can't init ODCypher key", e);
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setProtectedMasterKey(String str) {
		protectedMasterKey = Base64.decodeBase64(str);
	}

	/**
	 * Encrypt string data.
	 */
	public String encrypt(String str) throws SecureKeyCipherException {
		// getBytes uses the platform default charset, and decrypt builds its String with the same
		// default, so a round trip relies on both sides sharing it.
		return Base64.encodeBase64String(secureKeyCipher.encrypt(str.getBytes(),
				protectedMasterKey));
	}

	/**
	 * Decypt string data.
	 */
	public String decrypt(String str) throws SecureKeyCipherException {
		return new String(secureKeyCipher.decrypt(Base64.decodeBase64(str), protectedMasterKey));
	}

	/**
	 * Get ODCipher instance.
	 */
	public static ODCipher getInstance() {
		checkInit();
		return INSTANCE;
	}

	/**
	 * Lazy initialize ODCipher. Will load "lpskeyfile" from system properties by default.
	 */
	private static void checkInit() {
		if (INSTANCE == null) {
			synchronized (ODCipher.class) {
				if (INSTANCE == null) {
					INSTANCE = new ODCipher();
				}
			}
		}
	}

	/**
	 * Unlike checkInit, this assigns without locking and overwrites any existing instance.
	 */
	public static ODCipher init(InputStream inputStream) {
		INSTANCE = new ODCipher(inputStream);
		return getInstance();
	}

	public static ODCipher init(String str) {
		INSTANCE = new ODCipher(str);
		return getInstance();
	}

	public static void clear() {
		synchronized (ODCipher.class) {
			INSTANCE = null;
		}
	}
}
