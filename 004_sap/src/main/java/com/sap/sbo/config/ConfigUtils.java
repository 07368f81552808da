/*
 * Resolves two filesystem locations once, at class load, from the catalina.home system property
 * and the operating system, and hands them out through static getters.
 */
package com.sap.sbo.config;

import com.sap.sbo.mailer.util.OsUtils;

import java.io.File;

public class ConfigUtils {
	private static String b1localmachinePath = retriveb1localmachinePath();
	private static String settingsPath = retriveSettingFolder();

	public static String getb1localmachinePath() {
		return b1localmachinePath;
	}

	public static String getSettingsFolder() {
		return settingsPath;
	}

	private static String retriveb1localmachinePath() {
		String confFile = System.getProperty("catalina.home") + File.separator + ".." + File.separator + "Conf"
				+ File.separator + "b1-local-machine.xml";
		// On Windows only, if b1-local-machine.xml is missing from Conf one level above
		// catalina.home, Conf two levels up is used instead, with no further check.
		if (OsUtils.isWindows()) {
			File file = new File(confFile);
			if (!file.exists()) {
				confFile = System.getProperty("catalina.home") + File.separator + ".." + File.separator + ".."
						+ File.separator + "Conf" + File.separator + "b1-local-machine.xml";
			}
		}
		return confFile;
	}

	private static String retriveSettingFolder() {
		String root = System.getProperty("catalina.home");
		// Without catalina.home, the folder is .sbo-mailer under the user's home directory.
		if (root == null) {
			return System.getProperty("user.home") + File.separator + ".sbo-mailer";
		}

		if (OsUtils.isWindows()) {
			return root + File.separator + ".." + File.separator + ".." + File.separator + "Job Service"
					+ File.separator + "conf";
		} else {
			return root + File.separator + ".." + File.separator + "job" + File.separator + "conf";
		}
	}
}
