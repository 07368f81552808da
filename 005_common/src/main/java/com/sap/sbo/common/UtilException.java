package com.sap.sbo.common;

import java.text.MessageFormat;

/**
 * Unchecked exception of the utilities; its message is the pattern formatted with the arguments.
 */
public class UtilException extends RuntimeException {

    private static final long serialVersionUID = 6144416524117155380L;

    public UtilException(String pattern, Object... args) {
        super(MessageFormat.format(pattern, args));
    }

    public UtilException(Throwable cause, String pattern, Object... args) {
        super(MessageFormat.format(pattern, args), cause);
    }
}
