// Stand-in for the outside services library: the context at the root of a chain.
package org.braledex.services.context;

import java.util.UUID;

/** The context at the root of a chain; it has no parent. */
public final class RootContext extends AbstractContext {

    /** Creates a root context with a random identifier. */
    public RootContext() {
        this(UUID.randomUUID().toString());
    }

    /**
     * Creates a root context with the given identifier.
     *
     * @param id the identifier
     */
    public RootContext(final String id) {
        super(id, "root", null);
    }
}
