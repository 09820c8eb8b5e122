// Stand-in for the outside services library: a context holding free attributes.
package org.braledex.services.context;

import java.util.LinkedHashMap;
import java.util.Map;

/** A context holding free attributes, shared by the filters and handlers of a request. */
public final class AttributesContext extends AbstractContext {

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * Creates an empty attributes context.
     *
     * @param parent the parent context
     */
    public AttributesContext(final Context parent) {
        super(parent, "attributes");
    }

    /**
     * Returns the attributes: the live, modifiable map.
     *
     * @return the attributes
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
