/*
 * Parses a raw "code,message" string into an immutable pair of error code and message text.
 * newInstance is the only way to build one, and it rejects null input.
 */
package com.sap.sbo.common;

/**
 * 
 * @describe: 错误消息单元
 */
public class ErrorMessage {

    private final String errorCode;
    private final String message;

    private ErrorMessage(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public static ErrorMessage newInstance(String rawMessage) {
        if (rawMessage == null) {
            throw new IllegalArgumentException("Argument rawMessage can not be null");
        }

        // The split happens at most once, so commas inside the message survive. "E01,Bad, input"
        // gives code "E01" and message "Bad, input", while text with no comma becomes the message
        // with an empty code.
        String[] splits = rawMessage.split(",", 2);
        if (splits.length >= 2) {
            return new ErrorMessage(splits[0], splits[1]);
        } else {
            return new ErrorMessage("", splits[0]);
        }
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
