package com.sap.sbo.common.exception;

import com.sap.sbo.common.message.MessageBundle;

/**
 * Business exception identified by a message code; its message is the code's text with the
 * parameters filled in.
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = -2675324717399451531L;
    private final String errorCode;

    public BusinessException(String errorCode) {
        this(errorCode, (Throwable) null);
    }

    public BusinessException(String errorCode, Object... params) {
        this(errorCode, null, params);
    }

    public BusinessException(String errorCode, Throwable cause) {
        this(errorCode, cause, new Object[0]);
    }

    public BusinessException(String errorCode, Throwable cause, Object... params) {
        super(MessageBundle.getInstance().getString(errorCode, params), cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
