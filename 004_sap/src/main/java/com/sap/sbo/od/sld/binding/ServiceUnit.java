/*
 * Binds one service unit JSON object through Jackson, with ID as a boxed integer and Tenants and
 * CommonDatabase read as nested objects; unknown keys are skipped.
 */
package com.sap.sbo.od.sld.binding;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceUnit {
	@JsonProperty("ID")
	private Integer id;
	/**
	 * Stays null, not empty, when the key is absent, and the getter and setter hand over this list
	 * object itself without copying it.
	 */
	@JsonProperty("Tenants")
    private List<Tenant> tenants;

	@JsonProperty("CommonDatabase")
	private CommonDatabase commonDatabase;
	
	/**
	 * @return ID
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id ID
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return tenant info
	 */
	public List<Tenant> getTenants() {
		return tenants;
	}

	/**
	 * @param tenants tenant info
	 */
	public void setTenants(List<Tenant> tenants) {
		this.tenants = tenants;
	}

	/**
	 * @return common Db
	 */
	public CommonDatabase getCommonDatabase() {
		return commonDatabase;
	}
	
	/**
	 * @param commonDatabase commonDb
	 */
	public void setCommonDatabase(CommonDatabase commonDatabase) {
		this.commonDatabase = commonDatabase;
	}
}
