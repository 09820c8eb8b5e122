// Stand-in for the SAML library: the subject of an assertion.
package com.sun.identity.saml2.assertion;

/**
 * The subject of an assertion.
 */
@FunctionalInterface
public interface Subject {

    /**
     * Returns the name identifier of the subject.
     *
     * @return the name identifier
     */
    NameID getNameID();
}
