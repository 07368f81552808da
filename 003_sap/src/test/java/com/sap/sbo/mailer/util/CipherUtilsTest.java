/*
 * Checks CipherUtils.decrypt on edge input: ciphertext broken by CR LF and a space still decrypts,
 * text that does not decrypt gives an empty string, and null stays null.
 */
package com.sap.sbo.mailer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CipherUtilsTest {

    @Test
    public void wrappedBase64AsAnEditedSettingsFileMayHoldItDecrypts() {
        String encrypted = CipherUtils.encrypt("p@ss wörd");
        String wrapped = encrypted.substring(0, 10) + "\r\n " + encrypted.substring(10);
        assertEquals("p@ss wörd", CipherUtils.decrypt(wrapped));
    }

    @Test
    public void undecryptableTextGivesEmptyText() {
        assertEquals("", CipherUtils.decrypt("bm90IHByb3RlY3RlZCBkYXRh"));
        assertNull(CipherUtils.decrypt(null));
    }
}
