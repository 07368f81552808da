/*
 * Holds one company database entry bound by Jackson to the JSON keys ID, Name and
 * IsTrustedConnection; any other keys in the input are skipped rather than failing the read.
 */
package com.sap.sbo.od.sld.binding;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompanyDatabase {
	
	/**
	 * Boxed, so it stays null when the ID key is absent.
	 */
	@JsonProperty("ID")
	private Integer id;

	@JsonProperty("Name")
	private String name;

	/**
	 * Primitive, so a missing key leaves it false.
	 */
	@JsonProperty("IsTrustedConnection")
	private boolean isTrustedConnection;
	
	/**
	 * @return CompanyDB
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name CompanyDB
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return bool
	 */
	public boolean isTrustedConnection() {
		return isTrustedConnection;
	}

	/**
	 * @param isTrustedConnection bool
	 */
	public void setTrustedConnection(boolean isTrustedConnection) {
		this.isTrustedConnection = isTrustedConnection;
	}

	/**
	 * @return id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id id
	 */
	public void setId(Integer id) {
		this.id = id;
	}

}
