/*
 * Tests the command-line tools and ODCipher by round trips. CommandLineCipher protects and
 * unprotects text, and with a generated key file it encrypts and decrypts. A MasterKeyManager
 * backup is imported into a second key file. ODCipher reads its key file from the lpskeyfile
 * property. lps.home is set once to a temporary folder, and after each test ODCipher is cleared
 * and lpskeyfile removed, so a key chosen by one test does not carry into the next.
 */
package com.sap.sbo.securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureStorageTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void keyHome() throws Exception {
        System.setProperty("lps.home", tmp.newFolder("lps").getPath());
    }

    @After
    public void reset() {
        ODCipher.clear();
        System.clearProperty("lpskeyfile");
    }

    interface Main {
        void run() throws Exception;
    }

    /**
     * Captures what a tool's main prints. System.out is restored in finally even when main throws,
     * and the text is trimmed so the line end printed after the result does not break the equality
     * checks.
     */
    private static String run(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString().trim();
    }

    @Test
    public void commandLineCipherProtectsAndEncryptsWithKeyFile() throws Exception {
        // This round trip passes no -keyfile, while the -enc and -dec calls below name the
        // generated key file.
        String prot = run(() -> CommandLineCipher.main(new String[] { "-prot", "secret" }));
        assertNotEquals("secret", prot);
        assertEquals("secret", run(() -> CommandLineCipher.main(new String[] { "-unprot", prot })));

        String keyFile = new File(tmp.getRoot(), "cli.key").getPath();
        MasterKeyManager.main(new String[] { "-gen", "-f", keyFile });
        String enc = run(() -> CommandLineCipher.main(new String[] { "-keyfile", keyFile, "-enc", "pa55" }));
        assertNotEquals("pa55", enc);
        assertEquals("pa55", run(() -> CommandLineCipher.main(new String[] { "-keyfile", keyFile, "-dec", enc })));
    }

    @Test
    public void masterKeyBackupImportsIntoAnotherKeyFile() throws Exception {
        String original = new File(tmp.getRoot(), "a.key").getPath();
        String restored = new File(tmp.getRoot(), "b.key").getPath();
        MasterKeyManager.main(new String[] { "-gen", "-f", original });
        String backup = run(() -> MasterKeyManager.main(new String[] { "-backup", "-f", original }));
        // The backup must be 24 two-digit lowercase hex pairs joined by 23 colons; the failure
        // message shows the actual output.
        assertTrue(backup, backup.matches("([0-9a-f]{2}:){23}[0-9a-f]{2}"));
        MasterKeyManager.main(new String[] { "-import", "-f", restored, backup });

        // Text encrypted with the original key file decrypting with the restored one shows that
        // the import rebuilt the same key.
        String enc = ODCipher.init(read(original)).encrypt("text");
        assertEquals("text", ODCipher.init(read(restored)).decrypt(enc));
    }

    @Test(expected = IllegalStateException.class)
    public void odCipherWithoutKeyFileIsRefused() {
        // With no key file named and no cipher left from before, getInstance has nothing to load
        // and must fail.
        System.clearProperty("lpskeyfile");
        ODCipher.clear();
        ODCipher.getInstance().encrypt("text");
    }

    @Test
    public void odCipherReadsKeyFileFromSystemProperty() throws Exception {
        File keyFile = new File(tmp.getRoot(), "od.key");
        MasterKeyManager.main(new String[] { "-gen", "-f", keyFile.getPath() });
        // The property is given as a file URI, not a plain path.
        System.setProperty("lpskeyfile", keyFile.toURI().toString());
        String enc = ODCipher.getInstance().encrypt("text");
        assertNotEquals("dGV4dA==", enc);
        assertEquals("text", ODCipher.init(read(keyFile.getPath())).decrypt(enc));
    }

    @Test(expected = SecureKeyCipherException.class)
    public void keyNotProtectedOnThisMachineIsRefused() {
        ODCipher.init(java.util.Base64.getEncoder().encodeToString(new byte[40])).encrypt("text");
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()));
    }
}
