package com.sap.sbo.mailer.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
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

    /** A library missing from the library path is copied out of its jar next to the class path root and loaded. */
    @Test
    public void bundledLibraryIsTheFallback() throws Exception {
        String dir = "META-INF/dll/" + ("64".equals(System.getProperty("sun.arch.data.model")) ? "x64/" : "x86/");
        File jar = tmp.newFile("natives.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(dir + "jobservicetestlib.so"));
            // any loadable library does: one of the JDK's own
            out.write(Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libsyslookup.so")));
        }
        File root = tmp.newFolder("classes");
        new File(root, dir).mkdirs();
        URL[] path = { root.toURI().toURL(), jar.toURI().toURL(),
            LibraryLoader.class.getProtectionDomain().getCodeSource().getLocation(),
            LoggerFactory.class.getProtectionDomain().getCodeSource().getLocation(),
            StringUtils.class.getProtectionDomain().getCodeSource().getLocation() };
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class<?> type = loader.loadClass(LibraryLoader.class.getName());
            Method load = type.getMethod("loadLibrary", String.class);
            load.invoke(type.getDeclaredConstructor().newInstance(), "jobservicetestlib");
        }
        assertTrue(new File(root, dir + "jobservicetestlib.so").isFile());
    }
}
