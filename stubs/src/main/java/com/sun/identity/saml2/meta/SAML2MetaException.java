// Stand-in for the SAML library: a metadata failure.
package com.sun.identity.saml2.meta;

import com.sun.identity.saml2.common.SAML2Exception;

/**
 * Thrown when the metadata cannot be read or lacks an entity.
 */
public class SAML2MetaException extends SAML2Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     */
    public SAML2MetaException(final String message) {
        super(message);
    }
}
