/*
 * Unchecked exception carrying a message and cause for cipher and key-storage failures.
 */
package com.sap.sbo.securestorage;

public class SecureKeyCipherException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public SecureKeyCipherException(String msg,Throwable cause) {
		super(msg,cause);
	}

}
