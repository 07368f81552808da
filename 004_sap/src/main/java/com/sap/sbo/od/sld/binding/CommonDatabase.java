/*
 * Jackson binding of an SLD common database that keeps only its DatabaseInstance property and
 * ignores every other JSON field.
 */
package com.sap.sbo.od.sld.binding;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonDatabase {

	@JsonProperty("DatabaseInstance")
	private DatabaseInstance databaseInstance;

	/**
	 * @return the database server that holds the common database
	 */
	public DatabaseInstance getDatabaseInstance() {
		return databaseInstance;
	}
}
