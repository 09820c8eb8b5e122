// Stand-in for the SAML library: a SAML processing failure.
package com.sun.identity.saml2.common;

/**
 * Thrown when a SAML message cannot be built, sent or accepted.
 */
public class SAML2Exception extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     */
    public SAML2Exception(final String message) {
        super(message);
    }

    /**
     * Creates the exception.
     *
     * @param cause the cause
     */
    public SAML2Exception(final Throwable cause) {
        super(cause);
    }
}
