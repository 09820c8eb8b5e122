// Stand-in for the SAML library: the service provider configuration element.
package com.sun.identity.saml2.jaxb.entityconfig;

/**
 * Holds the configuration of a hosted service provider.
 */
public class SPSSOConfigElement {

    private final BaseConfigType value;

    /**
     * Creates the element.
     *
     * @param value the configuration
     */
    public SPSSOConfigElement(final BaseConfigType value) {
        this.value = value;
    }

    /**
     * Returns the configuration.
     *
     * @return the configuration
     */
    public BaseConfigType getValue() {
        return value;
    }
}
