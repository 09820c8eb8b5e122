// Stand-in for the SAML library: a name identifier.
package com.sun.identity.saml2.assertion;

/**
 * The name identifier of a subject.
 */
@FunctionalInterface
public interface NameID {

    /**
     * Returns the value of the name identifier.
     *
     * @return the value
     */
    String getValue();
}
