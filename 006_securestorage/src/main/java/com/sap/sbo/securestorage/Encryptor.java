/*
 * Contract for byte-array encryption keyed by a protected master key; NULL is a pass-through
 * implementation that returns the input array unchanged in both directions.
 */
package com.sap.sbo.securestorage;

public interface Encryptor{
    static Encryptor NULL = new Encryptor(){
        public byte[] encrypt(byte[] data, byte[] protectedMasterkey) throws SecureKeyCipherException{
            return data;
        }
        public byte[] decrypt(byte[] data, byte[] protectedMasterkey) throws SecureKeyCipherException{
            return data;
        }
    };
    public byte[] encrypt(byte[] data,byte[] protectedMasterkey) throws SecureKeyCipherException;
    public byte[] decrypt(byte[] data,byte[] protectedMasterkey) throws SecureKeyCipherException;
}
