// Stand-in for the maker's SAML 2.0 library: its checked exception.
package com.sap.security.saml2.lib.common;

public class SAML2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public SAML2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
