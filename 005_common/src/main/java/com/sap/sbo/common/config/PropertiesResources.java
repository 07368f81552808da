/*
 * Typed lookup of configuration values by key, where every method takes format arguments;
 * CustomizedPropertyConfigurer implements it by formatting a string value and then converting it.
 */
package com.sap.sbo.common.config;

public interface PropertiesResources {
	public String getString(String key, Object... args);
	
	public String[] getStringList(String key, Object... args);

	public Integer getInteger(String key, Object... args);
	
	public Long getLong(String key, Object... args);
	
	public Float getFloat(String key, Object... args);
	
	public Double getDouble(String key, Object... args);
	
	public Boolean getBoolean(String key, Object... args);
}
