/*
 * Unchecked exception for failed OData calls, carrying an HTTP status and an error code;
 * LoginRetryInvocationHandler reads the status to decide whether to invalidate the login.
 */
package com.sap.sbo.odatathinclient;

public class ODataClientException extends RuntimeException {
	private static final long serialVersionUID = 46504246993311027L;
	private int httpStatus;
	private String errorCode;

	public ODataClientException(int httpStatus, String errorCode,
			String errorMessage) {
		super(errorMessage);
		initialize(httpStatus, errorCode);
	}

	public ODataClientException(int httpStatus, String errorCode,
			String errorMessage, Throwable e) {
		super(errorMessage, e);
		initialize(httpStatus, errorCode);
	}
	
	/**
	 * Shared by both constructors, so the fields are set the same way whichever one is used.
	 */
	private void initialize(int httpStatus,
			String errorCode) {
		this.httpStatus = httpStatus;
		this.errorCode = errorCode;
	}
	
	public int getHttpStatus(){
		return httpStatus;
	}
	
	public String getErrorCode(){
		return errorCode;
	}
}
