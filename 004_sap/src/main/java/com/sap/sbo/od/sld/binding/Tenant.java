package com.sap.sbo.od.sld.binding;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tenant {
	
	@JsonProperty("ID")
	private Integer id;
    
	@JsonProperty("CompanyDatabase")
	private CompanyDatabase companyDatabase;

	/**
	 * @return tenant ID
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id tenant ID
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return company db object
	 */
	public CompanyDatabase getCompanyDatabase() {
		return companyDatabase;
	}

	/**
	 * @param companyDatabase company db object
	 */
	public void setCompanyDatabase(CompanyDatabase companyDatabase) {
		this.companyDatabase = companyDatabase;
	}
}
