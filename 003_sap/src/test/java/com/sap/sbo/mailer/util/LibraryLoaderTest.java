/*
 * Checks where LibraryLoader and LoadLibrary put a native library they extract from a jar. natives
 * builds a jar that holds a loadable JDK library under the architecture folder, plus any class
 * files it is given. Each test then loads the loaders in a URLClassLoader whose parent is the
 * platform loader, calls them by reflection and asserts where the extracted file lands.
 */
package com.sap.sbo.mailer.util;

import static org.junit.Assert.assertTrue;

import com.sap.businessone.base.LoadLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class LibraryLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A sun.arch.data.model of 64 gives META-INF/dll/x64/; any other value, or none, gives
     * META-INF/dll/x86/.
     */
    private final String dir = "META-INF/dll/" + ("64".equals(System.getProperty("sun.arch.data.model")) ? "x64/" : "x86/");

    /** A jar with the library and the given classes. */
    private URL natives(Class<?>... classes) throws Exception {
        File jar = tmp.newFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(dir + "jobservicetestlib.so"));
            // any loadable library does: one of the JDK's own
            out.write(Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libsyslookup.so")));
            for (Class<?> type : classes) {
                String name = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new ZipEntry(name));
                // Resolving the class file under its code source location needs that location to
                // be a classes directory, not a jar.
                out.write(Files.readAllBytes(Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve(name)));
            }
        }
        return jar.toURI().toURL();
    }

    private static URL codeOf(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    /** A library missing from the library path is copied out of its jar next to the class path root and loaded. */
    @Test
    public void bundledLibraryIsTheFallback() throws Exception {
        File root = tmp.newFolder("classes");
        // The architecture folder under the classes root is made beforehand, and the assertion
        // expects the library in it.
        new File(root, dir).mkdirs();
        URL[] path = { root.toURI().toURL(), natives(), codeOf(LibraryLoader.class), codeOf(LoggerFactory.class), codeOf(StringUtils.class) };
        // With the platform loader as parent, the test's own class path is not visible, so
        // LibraryLoader and its helpers load only from path.
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class<?> type = loader.loadClass(LibraryLoader.class.getName());
            Method load = type.getMethod("loadLibrary", String.class);
            // Reflection is needed because the isolated LibraryLoader is a different class from
            // the test's own and cannot be cast to it.
            load.invoke(type.getDeclaredConstructor().newInstance(), "jobservicetestlib");
        }
        assertTrue(new File(root, dir + "jobservicetestlib.so").isFile());
    }

    /** With jars alone on the class path, both loaders copy the library to the temporary folder. */
    @Test
    public void jarsAloneCopyToTheTemporaryFolder() throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // Copying LibraryLoader, OsUtils and LoadLibrary into the jar leaves no directory on the
        // class path.
        URL[] path = { natives(LibraryLoader.class, OsUtils.class, LoadLibrary.class), codeOf(LoggerFactory.class), codeOf(StringUtils.class) };
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            // Each loader runs under its own java.io.tmpdir, first loader and then load, so the
            // two copies land in separate folders.
            System.setProperty("java.io.tmpdir", tmp.newFolder("loader").getPath());
            Class<?> type = loader.loadClass(LibraryLoader.class.getName());
            type.getMethod("loadLibrary", String.class).invoke(type.getDeclaredConstructor().newInstance(), "jobservicetestlib");
            System.setProperty("java.io.tmpdir", tmp.newFolder("load").getPath());
            Constructor<?> load = loader.loadClass(LoadLibrary.class.getName()).getDeclaredConstructor(String[].class);
            load.setAccessible(true);
            // The cast makes the String array a single constructor argument instead of being
            // spread as the varargs array.
            load.newInstance((Object) new String[] { "jobservicetestlib" });
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        assertTrue(new File(tmp.getRoot(), "loader/" + dir + "jobservicetestlib.so").isFile());
        assertTrue(new File(tmp.getRoot(), "load/" + dir + "jobservicetestlib.so").isFile());
    }
}
