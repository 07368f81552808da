/*
 * JAXB root element companyDatabases, wrapping a list of CompanyInfo entries behind a plain getter
 * and setter so the list can be marshalled.
 */
package com.sap.sbo.mailer.binding;

import com.sap.sbo.sldclient.model.CompanyInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "companyDatabases")
public class CompanyDatabases {

	private List<CompanyInfo> companyDatabase;

	public List<CompanyInfo> getCompanyDatabase() {
		return companyDatabase;
	}

	public void setCompanyDatabase(List<CompanyInfo> companyDatabase) {
		this.companyDatabase = companyDatabase;
	}

}
