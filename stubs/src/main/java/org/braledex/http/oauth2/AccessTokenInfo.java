// Stand-in for the outside HTTP library (OAuth 2.0): what is known of a resolved access token.
package org.braledex.http.oauth2;

import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;

/** A resolved access token: its raw information (introspection answer or JWT claims), scopes and expiry. */
public class AccessTokenInfo {

    private final JsonValue info;
    private final Set<String> scopes;
    private final long expiresAt;

    /**
     * Creates the token information.
     *
     * @param info the raw information, a JSON object
     * @param token the token (its information is what is kept)
     * @param scopes the scopes granted to the token
     * @param expiresAt when the token expires, in milliseconds since the epoch; {@link Long#MAX_VALUE} for never
     */
    public AccessTokenInfo(final JsonValue info, final String token, final Set<String> scopes, final long expiresAt) {
        this.info = info;
        this.scopes = Set.copyOf(scopes);
        this.expiresAt = expiresAt;
    }

    /**
     * Returns the scopes granted to the token.
     *
     * @return the scopes
     */
    public Set<String> getScopes() {
        return scopes;
    }

    /**
     * Returns when the token expires.
     *
     * @return milliseconds since the epoch, {@link Long#MAX_VALUE} for never
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    /**
     * Returns the raw information as a map.
     *
     * @return the information
     */
    public Map<String, Object> getInfo() {
        return info.asMap();
    }

    /**
     * Returns the raw information.
     *
     * @return the information
     */
    public JsonValue asJsonValue() {
        return info;
    }
}
