package com.sap.sbo.mailer.util;

import com.sap.sbo.od.sld.SldClientOD;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkFileUtils {

	private static final Logger logger = LoggerFactory.getLogger(CMDUtils.class);
	private static final Random RAND = new Random();
	private static final int RANDNUM = 16;

	public static File getNetworkFile(String filePath) throws IOException {
		File file = null;
		// When hosting, the part after the shared folder root is looked up. If that fails, it is
		// retried with the root's trailing backslash removed or added.
		if (DeploymentMode.INSTANCE.isHosting()) {
			String rootUri = SldClientOD.INSTANCE.getSharedFolder();
			String filename = StringUtils.substringAfter(filePath, rootUri);
			if (StringUtils.isNotBlank(filename)) {
				file = getNetworkFile(rootUri, filename);
				if (file == null || !file.exists()) {
					if (rootUri.endsWith("\\")) {
						file = getNetworkFile(rootUri.substring(0, rootUri.length() - 1), filename);
					} else {
						file = getNetworkFile(rootUri + "\\", filename);
					}
				}
			}
		} else {
			int idx = StringUtils.lastIndexOf(filePath, "\\");
			// idx must be above 0 so that the share directory is not empty. For example,
			// "\\srv\share\a.pdf" splits into "\\srv\share" and "a.pdf".
			if (idx > 0) {
                String winsharedir = filePath.substring(0, idx);
                String filename = filePath.substring(idx + 1);
                file = getNetworkFile(winsharedir, filename);
            }
		}
		return file;
	}

	/**
	 * Backslashes become slashes, so the share matches the form that mount prints.
	 */
	public static File getNetworkFile(String winsharedir, String filename) throws IOException {
		String mountpath = null;
		String sharedir = winsharedir.replace("\\", "/");
		filename = filename.replace("\\", "/");
		
		String prefix = sharedir + " on ";
		// mount entries are filtered by prefix below
		String result = CMDUtils.runCmd(0, "mount");
		boolean find = false;
		if (result != null) {
			logger.info("result: " + result);
			String[] paths = result.split("\n");
			for (String path : paths) {
				logger.info("path: " + path);
				logger.info("prefix: " + prefix);
				logger.info("path and prefix is match or not: " + path.startsWith(prefix));
				if (path.startsWith(prefix)) {
					// A line such as "//srv/share on /mnt/x type cifs (...)" yields "/mnt/x".
					mountpath = path.substring(prefix.length(), path.indexOf(" type ", prefix.length()));
					logger.info("already mount: " + mountpath);
					find = true;
					break;
				}
			}
		}
		
		if (!find) {
			// The mount point name is the share's hash in hex plus a random hex digit from 0 to f.
			// The returned File points into it whether or not the mount succeeded.
			mountpath = "/mnt/sboattachments" + Integer.toHexString(sharedir.hashCode()) + Integer.toHexString(RAND.nextInt(RANDNUM));
			logger.info("mount to: " + mountpath);
			CMDUtils.runCmd(1, "mkdir", mountpath);
			CMDUtils.runCmd(2, "mount", "-t", "cifs", "-o", "passwd=", sharedir, mountpath);
		}
		return new File(mountpath, filename);
	}
}
