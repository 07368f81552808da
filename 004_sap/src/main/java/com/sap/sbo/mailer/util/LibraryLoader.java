package com.sap.sbo.mailer.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryLoader {
	private static final String LIB_X86 = "META-INF/dll/x86/"; 
	private static final String LIB_X64 = "META-INF/dll/x64/";
	private static final String BIT_32 = "32";
	private static final String BIT_64 = "64";
	/** Holds value of property sunArchDataModel. */
	private static String SYS_BIT = BIT_32;
	
	private static final Logger log = LoggerFactory
			.getLogger(LibraryLoader.class);

	public void loadLibraries(String[] libs) {
		for (int i = 0; i < libs.length; i++) {
			if (log.isDebugEnabled()) {
				log.debug("Loading " + libs[i] + "...");
			}
			loadLibrary(libs[i]);
			if (log.isDebugEnabled()) {
				log.debug("Load " + libs[i] + " successfully");
			}
		}
	}

	/**
	 * The library path is tried first. The bundled copy is the fallback.
	 */
	public void loadLibrary(String libName) {
		try {
			System.loadLibrary(libName);
		} catch (UnsatisfiedLinkError e) {
			loadFromWorkDir(libName);
		}
	}

	/**
	 * On a 64-bit JVM the x64 directory is used, otherwise x86. The file is written next to the
	 * class path root (or in the temporary folder when there is none) only when it is not there
	 * yet, then loaded by absolute path.
	 */
	private void loadFromWorkDir(String name) {
		String suffix = "";
		if (OsUtils.isWindows()) {
			suffix = ".dll";
		} else {
			suffix = ".so";
		}

		String libDir = LIB_X86;
		try {
			if (getSystemBit().trim().equals(BIT_64)) {
				libDir = LIB_X64;
			}
			String classPath = getClassPath();
			final String filePath = classPath + libDir + name + suffix;
			File file = new File(filePath);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream inStrm = getClass().getResourceAsStream(
						"/" + libDir + name + suffix);
				FileOutputStream outStrm = new FileOutputStream(filePath);

				byte[] b = new byte[1024];
				int n;
				// Copying stops at end of stream (-1) or at a zero-length read.
				while ((n = inStrm.read(b)) > 0) {
					outStrm.write(b, 0, n);
				}

				inStrm.close();
				outStrm.close();
			}

			System.load(filePath);

		} catch (Exception e) {
			log.error("Failed to load " + name + suffix);
			throw new RuntimeException("Failed to load " + name + suffix, e);
		}
	}

	private String getClassPath() {
		URL url = this.getClass().getResource("/");
		// Jars alone give no class path root; the temporary folder holds the copy then.
		String strURL = url == null ? System.getProperty("java.io.tmpdir") + "/" : url.getFile().toString();
		try {
			// Decoding turns escapes such as "%20" back into characters, giving a usable file
			// path.
			strURL = URLDecoder.decode(strURL, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return strURL;
	}

	/**
	 * If sun.arch.data.model is absent, this returns the last stored value, which starts as "32".
	 */
	private String getSystemBit() {
		Properties props = System.getProperties();
		Iterator<Object> iter = props.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (key.equals("sun.arch.data.model")) {
				SYS_BIT = (String) props.get(key);
				break;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("System bitness is: " + SYS_BIT);
		}
		return SYS_BIT;
	}
}
