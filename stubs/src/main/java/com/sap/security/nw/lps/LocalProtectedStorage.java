// Stand-in for the maker's local protected storage library, which binds data to this machine.
package com.sap.security.nw.lps;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects data with AES-GCM under a 256-bit key kept in the file {@code <name>.key} of the folder
 * named by the system property {@code lps.home} (default {@code ~/.lps}); the key file is created on
 * first use. Protected data is the 12-byte IV followed by the cipher text and tag, so data
 * protected under another key, or damaged, fails to unprotect with a RuntimeException.
 */
public class LocalProtectedStorage {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    private LocalProtectedStorage(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public static LocalProtectedStorage getInstance(String name) {
        String home = System.getProperty("lps.home", System.getProperty("user.home") + "/.lps");
        Path file = Paths.get(home, name + ".key");
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                byte[] key = new byte[32];
                RANDOM.nextBytes(key);
                Path tmp = Files.createTempFile(file.getParent(), name, ".tmp");
                Files.write(tmp, key);
                try {
                    Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
                } catch (FileAlreadyExistsException e) {
                    Files.delete(tmp); // another process created it first: use that key
                }
            }
            return new LocalProtectedStorage(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read or create the key file " + file, e);
        }
    }

    /** The restriction is accepted as the maker's library does; this stand-in binds to the key file only. */
    public LPSProtectResult protectData(byte[] data, String restriction) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, data, 0, data.length);
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return new LPSProtectResult(out);
    }

    public LPSUnprotectResult unprotectData(byte[] data) {
        if (data == null || data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Data is not protected data of this machine");
        }
        byte[] iv = Arrays.copyOf(data, IV_LENGTH);
        return new LPSUnprotectResult(run(Cipher.DECRYPT_MODE, iv, data, IV_LENGTH, data.length - IV_LENGTH));
    }

    private byte[] run(int mode, byte[] iv, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, key, new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Data cannot be " + (mode == Cipher.ENCRYPT_MODE ? "protected" : "unprotected")
                + " with the key of this machine", e);
        }
    }
}
