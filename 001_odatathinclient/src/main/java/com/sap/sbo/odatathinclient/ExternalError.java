/*
 * Jackson reads an OData error response into these classes: the top-level "error" object becomes
 * ErrorBody, and its "message" object becomes ErrorMessage. Callers read getError().getCode() and
 * getError().getMessage().getValue(). Any level is null when the body lacks that field.
 */
package com.sap.sbo.odatathinclient;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An OData error body: {"error": {"code": ..., "message": {"lang": ..., "value": ...}}}. Unknown
 * fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalError {

	@JsonProperty("error")
	private ErrorBody error;

	public ErrorBody getError() {
		return error;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ErrorBody {
		@JsonProperty("code")
		private String code;

		@JsonProperty("message")
		private ErrorMessage message;

		public String getCode() {
			return code;
		}

		public ErrorMessage getMessage() {
			return message;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ErrorMessage {
		@JsonProperty("value")
		private String value;

		public String getValue() {
			return value;
		}
	}
}
