package com.sap.sbo.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sap.sbo.common.ErrorMessage;

import org.junit.Test;

public class ExceptionsTest {

    @Test
    public void errorMessageSplitsAtFirstComma() {
        ErrorMessage m = ErrorMessage.newInstance("E01,bad, input");
        assertEquals("E01", m.getErrorCode());
        assertEquals("bad, input", m.getMessage());
        m = ErrorMessage.newInstance("no code");
        assertEquals("", m.getErrorCode());
        assertEquals("no code", m.getMessage());
    }

    @Test
    public void locatableExceptionCarriesPathTextAndCause() {
        LocatableBusinessException e = new LocatableBusinessException("/jobs/1", "P113B02001", "mail.host");
        assertEquals("/jobs/1", e.getPath());
        assertEquals("P113B02001", e.getErrorCode());
        assertEquals("The property mail.host cannot be read.", e.getMessage());
        assertNull(e.getCause());

        IllegalStateException cause = new IllegalStateException();
        e = new LocatableBusinessException("/jobs/2", "P113B02001", cause, "smtp.port");
        assertSame(cause, e.getCause());
        assertEquals("The property smtp.port cannot be read.", e.getMessage());
        assertSame(cause, new LocatableBusinessException("/jobs/3", "P113B02001", cause).getCause());
    }
}
