package org.braledex.openig.openam;

import java.util.Objects;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Context keeping track of the token issued by the secure token service.
 */
public class StsContext extends AbstractContext {

    /**
     * Context name, reachable in expressions as contexts.sts.
     */
    public static final String NAME = "sts";

    private final String issuedToken;

    /**
     * Creates the context.
     *
     * @param parent the parent context
     * @param token  the issued token
     */
    StsContext(final Context parent, final String token) {
        super(parent, NAME);
        // A null token is rejected here, so getIssuedToken never returns null.
        this.issuedToken = Objects.requireNonNull(token);
    }

    /**
     * Returns the issued token.
     *
     * @return the issued token
     */
    public String getIssuedToken() {
        return issuedToken;
    }
}
