// Stand-in for the SAML library: the authentication context of a statement.
package com.sun.identity.saml2.assertion;

/**
 * How the subject signed in.
 */
@FunctionalInterface
public interface AuthnContext {

    /**
     * Returns the class of the authentication context.
     *
     * @return the class reference, or {@code null} if the statement gives none
     */
    String getAuthnContextClassRef();
}
