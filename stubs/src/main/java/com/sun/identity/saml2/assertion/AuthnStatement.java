// Stand-in for the SAML library: an authentication statement of an assertion.
package com.sun.identity.saml2.assertion;

/**
 * A statement that the subject signed in.
 */
@FunctionalInterface
public interface AuthnStatement {

    /**
     * Returns how the subject signed in.
     *
     * @return the authentication context
     */
    AuthnContext getAuthnContext();
}
