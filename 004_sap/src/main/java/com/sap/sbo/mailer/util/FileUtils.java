/*
 * Checks whether a path exists, opening it directly on Windows and through NetworkFileUtils
 * elsewhere. A blank path, a null network file or any exception all yield false.
 */
package com.sap.sbo.mailer.util;

import com.sap.sbo.mailer.setting.ConfigMgr;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

	private static ConfigMgr configMgr = XmlConfigMgr.INSTANCE;

	public static boolean fileExists(String filePath) {
		boolean exists = false;
		try {
			if (StringUtils.isNotBlank(filePath)) {
				if (OsUtils.isWindows()) {
					File file = new File(filePath);
					exists = file.exists();
				} else {
					File file = NetworkFileUtils.getNetworkFile(filePath);
					if (file != null) {
						exists = file.exists();
					}
				}
			}
		} catch (Exception e) {
			logger.error("fileExists", e);
		}
		return exists;
	}

}
