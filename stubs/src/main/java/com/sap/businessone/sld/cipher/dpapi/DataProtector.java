// Stand-in for the maker's data protector: Windows DPAPI through the job service's DPAPI natives on
// Windows, a key kept on this machine (the LocalProtectedStorage stand-in) elsewhere.
package com.sap.businessone.sld.cipher.dpapi;

import com.sap.security.nw.lps.LocalProtectedStorage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public class DataProtector {

    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("windows");

    private final boolean machineKey;

    /**
     * @param machineKey true to bind the data to this machine, false to the current user
     */
    public DataProtector(boolean machineKey) {
        this.machineKey = machineKey;
    }

    public byte[] protect(String plaintext) {
        if (WINDOWS) {
            return (byte[]) callDpapi("CryptProtectData", new Class<?>[] { String.class, byte[].class, boolean.class },
                plaintext, null, machineKey);
        }
        return storage().protectData(plaintext.getBytes(StandardCharsets.UTF_8), null).protdata;
    }

    public String unprotect(byte[] ciphertext) {
        if (WINDOWS) {
            return (String) callDpapi("CryptUnprotectData", new Class<?>[] { byte[].class, byte[].class }, ciphertext, null);
        }
        return new String(storage().unprotectData(ciphertext).unprotdata, StandardCharsets.UTF_8);
    }

    private LocalProtectedStorage storage() {
        return LocalProtectedStorage.getInstance(machineKey ? "dpapi-machine" : "dpapi-user");
    }

    /** DPAPI (package-private, in the job service) loads the jdpapi library on first use. */
    private static Object callDpapi(String name, Class<?>[] types, Object... args) {
        try {
            Method method = Class.forName("com.sap.businessone.sld.cipher.dpapi.DPAPI").getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("DPAPI." + name + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("DPAPI is not available", e);
        }
    }
}
