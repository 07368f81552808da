/*
 * Tests the two configuration readers. CustomizedPropertyConfigurer merges several property
 * locations and converts their values. ProfiledConfiguration lays a profile bundle over a base
 * bundle and checks the names it is given. Failures surface as a BusinessException carrying a
 * message code, or as a UtilException with a formatted text.
 */
package com.sap.sbo.common.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sap.sbo.common.UtilException;
import com.sap.sbo.common.exception.BusinessException;
import com.sap.sbo.common.util.ProfiledConfiguration;

import java.util.Collections;

import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void propertyConfigurerMergesLocationsAndConverts() {
        // The later location wins: port is 8090 in the base bundle and 9090 in test_app, so 9090
        // comes back. The greeting's {0} is filled with Ann.
        CustomizedPropertyConfigurer conf = new CustomizedPropertyConfigurer("classpath:conf/app.properties",
            "classpath:conf/test_app.properties");
        assertEquals(Integer.valueOf(9090), conf.getInteger("port"));
        assertEquals("Hello Ann", conf.getString("greeting", "Ann"));
        assertArrayEquals(new String[] { "a", "b" }, conf.getStringList("hosts"));
        // Missing keys give null for numbers and false for booleans.
        assertNull(conf.getLong("missing"));
        assertFalse(conf.getBoolean("missing"));
        try {
            conf.getInteger("port.bad");
            fail();
        } catch (BusinessException e) {
            // P113B02002 is the code for a value that is not a number, and its text takes the key
            // as its parameter.
            assertEquals("P113B02002", e.getErrorCode());
            assertEquals("Property port.bad holds no number.", e.getMessage());
        }
    }

    @Test
    public void propertyConfigurerUnreadableLocation() {
        try {
            // A location that cannot be read fails on the first get, with the same text that code
            // P113B02001 gives.
            new CustomizedPropertyConfigurer("classpath:conf/none.properties").getString("port");
            fail();
        } catch (BusinessException e) {
            assertEquals("The property port cannot be read.", e.getMessage());
        }
    }

    @Test
    public void profiledConfigurationOverridesBaseWithProfile() {
        ProfiledConfiguration conf = new ProfiledConfiguration("conf.app", "test");
        assertEquals("9090", conf.getString("port"));
        assertEquals("Hello {0}", conf.getString("greeting"));
        // Profile test takes port 9090 from test_app over the base value 8090, and the two bundles
        // together yield four keys.
        assertEquals(4, Collections.list(conf.getKeys()).size());
        assertEquals("8090", new ProfiledConfiguration("conf.app").getString("port"));
    }

    @Test
    public void profiledConfigurationRejectsBadNames() {
        // Each row fails for its own reason: a base name that already carries a profile, a profile
        // other than dev or test, and a bundle that does not exist.
        String[][] bad = { { "conf.test_app", "dev" }, { "conf.app", "prod" }, { "conf.none", "dev" } };
        String[] messages = { "Setting profile name test in base name conf.test_app is not permitted",
            "Profile prod is not accepted. Only below profiles are supported: [dev, test]",
            "Unable to find conf.none in current classloader" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new ProfiledConfiguration(bad[i][0], bad[i][1]);
                fail(bad[i][0]);
            } catch (UtilException e) {
                assertEquals(messages[i], e.getMessage());
            }
        }
    }
}
