/*
 * Loads properties files through Spring's placeholder configurer and also serves their values as
 * typed, formatted lookups. The merged Properties are read once, on the first getString call, and
 * cached in prop. Every typed getter goes through getString, so each value is first run through
 * MessageFormat with the caller's arguments and only then split or parsed. An absent key yields
 * null from every getter except getBoolean. A load failure or an unparsable number becomes a
 * BusinessException that carries the key.
 */
package com.sap.sbo.common.config;

import com.sap.sbo.common.errorcode.CommonErrorCode;
import com.sap.sbo.common.exception.BusinessException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class CustomizedPropertyConfigurer extends PropertyPlaceholderConfigurer implements PropertiesResources {
	/**
	 * Filled lazily by the first getString call and never reloaded, so locations set after the
	 * first lookup do not affect later lookups.
	 */
	private Properties prop;

	@Override
	public String getString(String key, Object... args) {
		String resource = null;
		try {
			if (prop == null)
				prop = super.mergeProperties();

			resource = prop.getProperty(key);
			if (resource == null){
				return null;
			}
		} catch (IOException e) {
			throw new BusinessException(CommonErrorCode.PROP_VALUE_NOT_FIND, e, new Object[]{key});
		}
		
		// Formatting runs even when no args are given, so a value of "Hi {0}" with args ("Bob")
		// becomes "Hi Bob". A single quote is consumed as MessageFormat quoting, and an unbalanced
		// brace throws IllegalArgumentException.
		return MessageFormat.format(resource, args);
	}
	
	public CustomizedPropertyConfigurer() {}
	
	public CustomizedPropertyConfigurer(String ... resources) {
		ResourceLoader loader = new DefaultResourceLoader();
		// The LinkedHashSet drops equal resources but keeps their order. When the properties are
		// merged, a key in a later location overrides the same key in an earlier one.
		Set<Resource> result = new LinkedHashSet<Resource>();
		for (String resource : resources) {
			result.add(loader.getResource(resource));
		}
		Resource[] locations = result.toArray(new Resource[result.size()]);
		super.setLocations(locations);
	}

	@Override
	public String[] getStringList(String key, Object... args) {
		String value = getString(key, args);
		if (value == null) {
			return null;
		}
		// Nothing is trimmed, and String.split drops only trailing empty entries, so "a, b," gives
		// ["a", " b"].
		return value.split(",");
	}

	@Override
	public Integer getInteger(String key, Object... args) {
		String value = null;
		try {
			value = getString(key, args);
			if (value == null) {
				return null;
			}
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new BusinessException(CommonErrorCode.NUMBER_FORMAT_ERROR, e, new Object[]{key});
		}
	}

	@Override
	public Long getLong(String key, Object... args) {
		String value = getString(key, args);
		if (value == null) {
			return null;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new BusinessException(CommonErrorCode.NUMBER_FORMAT_ERROR, e, new Object[]{key});
		}
	}

	@Override
	public Float getFloat(String key, Object... args) {
		String value = getString(key, args);
		if (value == null) {
			return null;
		}
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			throw new BusinessException(CommonErrorCode.NUMBER_FORMAT_ERROR, e, new Object[]{key});
		}
	}

	@Override
	public Double getDouble(String key, Object... args) {
		String value = getString(key, args);
		if (value == null) {
			return null;
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new BusinessException(CommonErrorCode.NUMBER_FORMAT_ERROR, e, new Object[]{key});
		}
	}

	@Override
	public Boolean getBoolean(String key, Object... args) {
		// Boolean.parseBoolean(null) returns false, so a missing key gives FALSE rather than null;
		// only "true", in any letter case, gives TRUE.
		return Boolean.parseBoolean(getString(key, args));
	}
}
