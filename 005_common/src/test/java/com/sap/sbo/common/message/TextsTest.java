package com.sap.sbo.common.message;

import static org.junit.Assert.assertEquals;

import com.sap.sbo.common.Resources;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Test;

public class TextsTest {

    @Test
    public void messageBundleReadsPropertiesAndXmlTextsWithFallback() {
        MessageBundle us = MessageBundle.getInstance(Locale.US);
        assertEquals("The property mail.host cannot be read.", us.getString("P113B02001", "mail.host"));
        // the EN slim file replaces the properties text of the same key
        assertEquals("Property port holds no number.", us.getString("P113B02002", "port"));
        // a locale without texts falls back to the US bundle, an unknown key to the key itself
        assertEquals("The property x cannot be read.", MessageBundle.getInstance(Locale.GERMANY).getString("P113B02001", "x"));
        assertEquals("NO_SUCH_KEY", us.getString("NO_SUCH_KEY"));
    }

    @Test
    public void resourcesFormatWithStringFormat() {
        assertEquals("Hello Ann", Resources.getString("messages", "greeting", "Ann"));
        assertEquals("100%", Resources.getString("plain"));
    }

    @Test(expected = MissingResourceException.class)
    public void resourcesMissingBundleThrows() {
        Resources.getString("no_such_bundle", "greeting");
    }
}
