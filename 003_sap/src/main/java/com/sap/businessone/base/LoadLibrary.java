/*
 * Loads native libraries by name, first through the JVM library path and, when that fails, by
 * copying the bundled file out of class path resources into a folder on disk and loading it from
 * there. A subclass passes the names to the protected constructor, which loads them in array
 * order. The operating system decides the file suffix, and the JVM data model decides between the
 * x86 and x64 resource folders. Any failure in the copy-and-load fallback surfaces as a
 * RuntimeException.
 */
package com.sap.businessone.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadLibrary {
    private static final Logger log = LoggerFactory.getLogger(LoadLibrary.class);

    private static final String LIB_BIN_X86 = "/META-INF/dll/x86/";
    private static final String LIB_BIN_X64 = "/META-INF/dll/x64/";

    /**
     * Shared by all instances; it stays "32" unless the sun.arch.data.model property is found, and
     * after a read it keeps the last value seen.
     */
    private static String def_sys_bit = "32";

    public LoadLibrary() {
    }

    protected LoadLibrary(String[] dllArray) {

        for(String name : dllArray) {
            if(log.isDebugEnabled()) {
                log.debug("Load '" + name + "'.Dll Begin...");
            }
            load(name);

            if(log.isDebugEnabled()) {
                log.debug("Load '" + name + "' complete!");
            }
        }
    }

    /**
     * System.loadLibrary searches java.library.path; only an UnsatisfiedLinkError switches to the
     * resource copy, and other errors propagate.
     */
    private void load(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            loadLib(name);
        }
    }

    private void loadLib(String name) {
        String directory = LIB_BIN_X86;
        String os = System.getProperty("os.name").toLowerCase();
        String suffix = ".so";
        if (os.indexOf("windows") >= 0) {
            suffix = ".dll";
        }

        // For example "DataConv" becomes "DataConv.dll" on Windows and "DataConv.so" elsewhere,
        // with no "lib" prefix added.
        name = name + suffix;

        try {
            String sysbit = getSystemBit();
            if(sysbit.trim().equals("64")) {
                directory = LIB_BIN_X64;
            }

            String classPath = getClassPath();
            String filePath = classPath + directory + name;

            File file = new File(filePath);
            // An existing file is reused as is, so a copy already on disk is loaded instead of the
            // bundled resource.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                InputStream is = this.getClass().getResourceAsStream(directory + name);
                FileOutputStream out = new FileOutputStream(filePath);

                int n = 0;
                byte[] b = new byte[1024];
                while ((n = is.read(b)) > 0) {
                    out.write(b, 0, n);
                }

                is.close();
                out.close();
            }

            // filePath is the class path root, or the temp folder, joined with the x86 or x64
            // folder and the file name.
            System.load(filePath);

        } catch (Exception e) {
            throw new RuntimeException("Failed to load required DLL", e);
        }
    }

    private String getClassPath() {
        URL url = this.getClass().getResource("/");
        // Jars alone give no class path root; the temporary folder holds the copy then.
        String strURL = url == null ? System.getProperty("java.io.tmpdir") : url.getFile().toString();
        try {
            // Decoding turns URL escapes such as %20 back into spaces, so the path matches the
            // real folder.
            strURL = URLDecoder.decode(strURL, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return strURL;
    }

    /**
     * Scans every property key instead of calling getProperty; when the key is absent, the
     * previous value is returned.
     */
    private String getSystemBit() {
        Properties props = System.getProperties();

        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if(key.equals("sun.arch.data.model")) {
                def_sys_bit = (String) props.get(key);
                break;
            }
        }

        if(log.isDebugEnabled()) {
            log.debug("System bit : " + def_sys_bit);
        }

        return def_sys_bit;
    }
}
