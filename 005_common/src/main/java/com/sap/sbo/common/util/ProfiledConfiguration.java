/*
 * A ResourceBundle that overlays an optional profile-specific properties bundle on a base bundle.
 * The profile comes from the constructor argument or else the profiled.conf system property,
 * defaulting to dev, and a non-blank profile must be dev or test. Construction validates both
 * names and loads the base bundle, failing with UtilException if it is absent. It then tries to
 * load the profiled bundle, whose name prefixes the last dot-separated segment with the profile.
 * Lookups prefer the profiled bundle and fall back to the base one.
 */
package com.sap.sbo.common.util;

import com.sap.sbo.common.UtilException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

public class ProfiledConfiguration extends ResourceBundle {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProfiledConfiguration.class);

	private ResourceBundle originalBundle;

	private ResourceBundle profiledBundle;

	public static final String JVM_PARAMETER = "profiled.conf";
	private static final String[] ACCEPTED_PROFILE = { "dev", "test" };
	private String profile = "dev";

	private final String baseName;

	public ProfiledConfiguration(String baseName) {
		this.baseName = baseName;

		// A blank or unset system property keeps the dev default.
		String systemProfile = System.getProperty(JVM_PARAMETER);
		if (!StringUtils.isBlank(systemProfile)) {
			this.profile = systemProfile;
		}
		init();
	}

	public ProfiledConfiguration(String baseName, String profile) {
		this.baseName = baseName;
		this.profile = profile;
		init();
	}

	private void init() {
		validateName(baseName, profile);
		try {
			originalBundle = PropertyResourceBundle.getBundle(baseName);
		} catch (MissingResourceException e) {
			throw new UtilException(e, "Unable to find {0} in current classloader", baseName);
		}

		String profiledName = convertName(baseName, profile);
		if (StringUtils.isNotBlank(profiledName)) {
			try {
				LOGGER.debug("Try to load profile {} for bundle {}", profile, baseName);
				profiledBundle = PropertyResourceBundle.getBundle(profiledName);
			} catch (MissingResourceException e) {
				LOGGER.debug("No profile {} found for {}", profile, baseName);
			}
		}
	}

	private void validateName(String baseName, String profile) {
		// By best practice, we should avoid to set profile name in original
		// baseName and use profiled.conf system property
		if (StringUtils.isBlank(baseName)) {
			throw new UtilException("Bundle name cannot be empty");
		}
		// Rejects base names whose last segment starts with an accepted profile followed by an
		// underscore: config.dev_app gives last segment dev_app, split to [dev, app], so it fails,
		// while config.app_dev passes because only the first part is compared.
		String[] name = StringUtils.split(baseName, '.');
		String propertyName = name[name.length - 1];
		String[] profiledName = StringUtils.split(propertyName, '_');
		if (profiledName.length > 1) {
			// Best practice, for some accepted profile we should block user define in baseName
			for (String acceptedProfile : ACCEPTED_PROFILE) {
				if (profiledName[0].equals(acceptedProfile)) {
					throw new UtilException("Setting profile name {0} in base name {1} is not permitted", acceptedProfile,
							baseName);
				}
			}
		}

		// A blank profile skips the accepted-profile check, and convertName then returns null, so
		// no profiled bundle is loaded.
		if (StringUtils.isBlank(profile)) {
			return;
		}

		// Validate profile at initialize
		boolean found = false;
		for (String acceptedProfile : ACCEPTED_PROFILE) {
			if (profile.equals(acceptedProfile)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new UtilException("Profile {0} is not accepted. Only below profiles are supported: {1}", profile,
					Arrays.asList(ACCEPTED_PROFILE));
		}
	}

	/**
	 * Example: baseName com.x.config with profile test gives com.x.test_config; a name without
	 * dots, such as config, becomes test_config.
	 */
	final String convertName(String baseName, String profile) {
		if (StringUtils.isBlank(profile)) {
			return null;
		}
		String[] name = StringUtils.split(baseName, '.');
		name[name.length - 1] = profile + "_" + name[name.length - 1];
		return StringUtils.join(name, ".");
	}

	@Override
	protected Object handleGetObject(String key) {
		if (profiledBundle != null) {
			// Keys absent from the profiled bundle fall through to the base bundle, whose
			// getObject throws MissingResourceException when it lacks the key too.
			if (profiledBundle.containsKey(key)) {
				return profiledBundle.getObject(key);
			}
		}
		return originalBundle.getObject(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		// Only base keys are enumerated; keys that exist solely in the profiled bundle are not
		// listed here.
		return originalBundle.getKeys();
	}

	/**
	 * Equality and hashing use only baseName and profile, so two instances built from the same
	 * names compare equal whatever their loaded contents.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((baseName == null) ? 0 : baseName.hashCode());
		result = prime * result + ((profile == null) ? 0 : profile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ProfiledConfiguration)) {
			return false;
		}
		ProfiledConfiguration other = (ProfiledConfiguration) obj;
		if (baseName == null) {
			if (other.baseName != null) {
				return false;
			}
		} else if (!baseName.equals(other.baseName)) {
			return false;
		}
		if (profile == null) {
			if (other.profile != null) {
				return false;
			}
		} else if (!profile.equals(other.profile)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ProfiledConfiguration [profile=" + profile + ", baseName=" + baseName + "]";
	}
}
