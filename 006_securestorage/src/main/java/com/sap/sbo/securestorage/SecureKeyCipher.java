/*
 * Triple-DES cipher whose key is kept only in protected form. Each encrypt or decrypt call
 * unprotects the given key through the local protected storage named "SBOSecureStorage", then runs
 * CBC mode with PKCS5 padding and the fixed IV. It also creates new protected keys, and converts a
 * protected key to colon-separated hex for backup and back again. protectData and unprotectData
 * protect or unprotect arbitrary strings, with Base64 on the protected side. Every protect call
 * passes the empty restriction.
 */
package com.sap.sbo.securestorage;

import com.sap.security.nw.lps.LPSProtectResult;
import com.sap.security.nw.lps.LPSUnprotectResult;
import com.sap.security.nw.lps.LocalProtectedStorage;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureKeyCipher implements Encryptor {
    private static final Logger logger = LoggerFactory.getLogger(SecureKeyCipher.class);
    private LocalProtectedStorage lps;
    private String restriction = "";
    /**
     * Encrypt and decrypt both use this one IV, so ciphertext decrypts only with the same bytes
     * here.
     */
    byte[] ivBytes = { 0x36, (byte) 0x9F, (byte) 0x8D, (byte) 0x88, 0x51, 0x35, 0x0B, 0x3C};
    public SecureKeyCipher(){
        lps = LocalProtectedStorage.getInstance("SBOSecureStorage");
    }

	@Override
	public byte[] encrypt(byte[] data, byte[] protectedMaterkey) throws SecureKeyCipherException {
		try{
	    	// The key is unprotected on every call; nothing is cached between calls.
	    	LPSUnprotectResult unprotectedData = lps.unprotectData(protectedMaterkey);
	        SecretKey desKey = new SecretKeySpec(unprotectedData.unprotdata,"DESede");
	        // Create an initialization vector for encryption
	        IvParameterSpec iv = new IvParameterSpec(ivBytes);
	        
	        // Initialize the cipher for encryption
	        Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	        desCipher.init(Cipher.ENCRYPT_MODE, desKey, iv);
	        // PKCS5 padding rounds output up to the next multiple of 8 bytes, e.g. 5 input bytes
	        // give 8 and 8 input bytes give 16.
	        return desCipher.doFinal(data);
		}catch(Exception e){
			e.printStackTrace();
		    throw new SecureKeyCipherException("Failed to encrypt data",e);
		}
	}

	@Override
	public byte[] decrypt(byte[] data,byte[] protectedMasterkey) throws SecureKeyCipherException {
		try{
	    	LPSUnprotectResult unprotectedData = lps.unprotectData(protectedMasterkey);
			IvParameterSpec iv = new IvParameterSpec(ivBytes);
	    	SecretKey desKey = new SecretKeySpec(unprotectedData.unprotdata,"DESede");

	    	Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	    	desCipher.init(Cipher.DECRYPT_MODE, desKey, iv);
			return desCipher.doFinal(data);
		}catch(Exception e){
			e.printStackTrace();
		    throw new SecureKeyCipherException("Failed to decrypt data",e);
		}
	}
	
	public byte[] createNewMasterKey() throws SecureKeyCipherException{
		try{
	        KeyGenerator keyGen = KeyGenerator.getInstance("DESede"); 
	        // 168 is the effective DESede key size; getEncoded returns 24 bytes, including parity
	        // bits.
	        keyGen.init(168); 
	        SecretKey key = keyGen.generateKey();

		    byte[] keyBytes = key.getEncoded();
		    LPSProtectResult result = lps.protectData(
	    			keyBytes,
	    			restriction
	    			);
	    	// Only the protected form is returned; the raw key bytes are not.
	    	return result.protdata;
		}catch(Exception e){
			e.printStackTrace();
			throw new SecureKeyCipherException("Failed to generate new key",e);
		}
	}
	
	// Hex-encodes the unprotected master key as colon-separated byte pairs
	String getMasterKeyForBackup(byte[] protectedMasterKey){
		LPSUnprotectResult unprotectedData = lps.unprotectData(protectedMasterKey);
		String masterkeyAsString = Hex.encodeHexString(unprotectedData.unprotdata);
		
		StringBuffer sb = new StringBuffer();
		// Emits hex digits in pairs joined by ":" with none after the last pair, e.g. bytes 0x0a,
		// 0x1b give "0a:1b".
		for(int i = 0;i<masterkeyAsString.length()-1;i+=2){
			sb.append(masterkeyAsString.charAt(i));
			sb.append(masterkeyAsString.charAt(i+1));
			if(i+2<masterkeyAsString.length()){
			    sb.append(":");
			}
		}
		return sb.toString();
	}
	
	byte[] getProtectedMasterKeyFromBackup(String masterKeyString)throws SecureKeyCipherException{
		try{
			// Stripping separators turns "0a:1b" or "0a 1b" into "0a1b". decodeHex rejects odd
			// lengths or non-hex characters, and that failure is rethrown as
			// SecureKeyCipherException.
			masterKeyString = masterKeyString.replaceAll(":", "");
			masterKeyString = masterKeyString.replaceAll(" ", "");
			masterKeyString = masterKeyString.replaceAll("\t", "");
			byte [] masterKey = Hex.decodeHex(masterKeyString.toCharArray());
			return lps.protectData(
		    			masterKey,
		    			restriction
		    			).protdata;
		}catch(Exception e){
			e.printStackTrace();
			throw new SecureKeyCipherException("Failed to read backup key",e);
		}
	}
	
	/**
	 * Not wrapped in try, so any exception from the storage propagates unchanged.
	 */
	String protectData(String data){
		return Base64.encodeBase64String(lps.protectData(
    			data.getBytes(),
    			restriction
    			).protdata);
	}
	
	String unprotectData(String data){
		return new String(lps.unprotectData(Base64.decodeBase64(data)).unprotdata);
	}
	
}
