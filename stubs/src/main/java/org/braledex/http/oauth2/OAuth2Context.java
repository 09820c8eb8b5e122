// Stand-in for the outside HTTP library (OAuth 2.0): the context of a request whose access token was accepted.
package org.braledex.http.oauth2;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** Holds the access token the {@link ResourceServerFilter} accepted, as {@code contexts.oauth2.accessToken}. */
public final class OAuth2Context extends AbstractContext {

    private final AccessTokenInfo accessToken;

    /**
     * Creates the context.
     *
     * @param parent the parent context
     * @param accessToken the accepted token
     */
    public OAuth2Context(final Context parent, final AccessTokenInfo accessToken) {
        super(parent, "oauth2");
        this.accessToken = accessToken;
    }

    /**
     * Returns the accepted token.
     *
     * @return the token information
     */
    public AccessTokenInfo getAccessToken() {
        return accessToken;
    }
}
