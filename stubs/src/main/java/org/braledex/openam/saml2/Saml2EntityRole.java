// Stand-in for the SAML library: the roles of a SAML entity.
package org.braledex.openam.saml2;

/**
 * The roles a SAML entity plays.
 */
public enum Saml2EntityRole {
    /** Identity provider. */
    IDP("IDPRole"),
    /** Service provider. */
    SP("SPRole");

    private final String name;

    Saml2EntityRole(final String name) {
        this.name = name;
    }

    /**
     * Returns the name of the role in the configuration, such as {@code SPRole}.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }
}
