// Stand-in for the SAML library: an accepted assertion.
package com.sun.identity.saml2.assertion;

import java.util.List;

/**
 * An assertion the service provider accepted.
 */
@FunctionalInterface
public interface Assertion {

    /**
     * Returns the authentication statements of the assertion.
     *
     * @return the statements, in document order
     */
    List<AuthnStatement> getAuthnStatements();
}
