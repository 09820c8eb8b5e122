// Stand-in for the SAML library: the configuration of a hosted entity's role.
package com.sun.identity.saml2.jaxb.entityconfig;

import java.util.List;
import java.util.Map;

/**
 * The configuration of a role of a hosted entity: its meta alias and its named attributes.
 */
public class BaseConfigType {

    private final String metaAlias;
    private final Map<String, List<String>> attributes;

    /**
     * Creates the configuration.
     *
     * @param metaAlias the meta alias, such as {@code /sp}
     * @param attributes the values of the attributes, by name
     */
    public BaseConfigType(final String metaAlias, final Map<String, List<String>> attributes) {
        this.metaAlias = metaAlias;
        this.attributes = attributes;
    }

    /**
     * Returns the meta alias.
     *
     * @return the meta alias
     */
    public String getMetaAlias() {
        return metaAlias;
    }

    /**
     * Returns the values of the attributes, by name.
     *
     * @return the attributes
     */
    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
