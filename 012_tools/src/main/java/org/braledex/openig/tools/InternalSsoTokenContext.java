package org.braledex.openig.tools;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;

/**
 * A {@link InternalSsoTokenContext} wraps an opaque string representing an AM internal single-sign-on token.
 */
public class InternalSsoTokenContext extends AbstractContext {

    /**
     * The internal single-sign-on token.
     */
    private final String token;

    /**
     * Creates a {@link InternalSsoTokenContext} containing the given {@code token} and having the given {@code parent}
     * context.
     * @param parent The parent context.
     * @param token An opaque string representing an AM internal single-sign-on token.
     */
    public InternalSsoTokenContext(Context parent, String token) {
        // Other code finds this context in a chain by this name, so changing it breaks those
        // lookups.
        super(parent, "internalSsoToken");
        // A null token is rejected here, so getValue never returns null.
        this.token = Reject.checkNotNull(token);
    }

    /**
     * Get the value of the internal single-sign-on token.
     *
     * @return The value of the internal single-sign-on token.
     */
    public String getValue() {
        return token;
    }
}
