/*
 * Tests that ErrorMessage splits its text at the first comma into a code and a message.
 */
package com.sap.sbo.common.exception;

import static org.junit.Assert.assertEquals;

import com.sap.sbo.common.ErrorMessage;

import org.junit.Test;

public class ExceptionsTest {

    @Test
    public void errorMessageSplitsAtFirstComma() {
        ErrorMessage m = ErrorMessage.newInstance("E01,bad, input");
        assertEquals("E01", m.getErrorCode());
        assertEquals("bad, input", m.getMessage());
        // Without a comma, the code is empty and the whole text becomes the message.
        m = ErrorMessage.newInstance("no code");
        assertEquals("", m.getErrorCode());
        assertEquals("no code", m.getMessage());
    }
}
