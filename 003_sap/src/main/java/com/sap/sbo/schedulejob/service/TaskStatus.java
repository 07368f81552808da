/*
 * Maps the one-letter status codes stored in the job tables to enum values with readable
 * descriptions.
 */
package com.sap.sbo.schedulejob.service;

public enum TaskStatus {

	Scheduled("S", "Scheduled"),
	Finished("F", "Finished"),
	Error("E", "Error"),
	Pending("P", "Pending"),
	Running("R", "Running"),
	Unknown("U", "Unknown");

	private String value;
	private String description;
	
	private TaskStatus(String value, String description) {
		this.value = value;
		this.description = description;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getDescription() {
		return description;
	}
	/**
	 * Matching ignores case; any code not listed, including "U", gives Unknown.
	 */
	public static TaskStatus getByValue(String value) {
		if (value.equalsIgnoreCase("S"))
			return Scheduled;
		if (value.equalsIgnoreCase("F"))
			return Finished;
		if (value.equalsIgnoreCase("E"))
			return Error;
		if (value.equalsIgnoreCase("P"))
			return Pending;
		if (value.equalsIgnoreCase("R"))
			return Running;
		return Unknown;
	}
}
