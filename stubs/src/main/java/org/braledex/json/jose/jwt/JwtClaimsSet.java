// Stand-in for the outside JOSE library: the claims set of a JWT.
package org.braledex.json.jose.jwt;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The claims of a JWT, a JSON object. */
public class JwtClaimsSet extends JWObject {

    /** Creates an empty claims set. */
    public JwtClaimsSet() {
    }

    /**
     * Creates a claims set from the given claims (copied).
     *
     * @param claims the claims
     */
    public JwtClaimsSet(final Map<String, ?> claims) {
        super(new LinkedHashMap<>(claims));
    }

    /**
     * Returns a claim.
     *
     * @param key the claim name
     * @return the value, or null
     */
    public Object getClaim(final String key) {
        return fields.get(key);
    }

    /**
     * Returns a claim cast to the given type.
     *
     * @param key the claim name
     * @param type the expected type
     * @param <T> the expected type
     * @return the value, or null
     * @throws ClassCastException if the claim has another type
     */
    public <T> T getClaim(final String key, final Class<T> type) {
        return type.cast(fields.get(key));
    }

    /**
     * Returns the "exp" claim (seconds since the epoch) as a date.
     *
     * @return the expiration time, or null
     */
    public Date getExpirationTime() {
        final Object exp = fields.get(JwtClaimsSetKey.EXP.value());
        return exp instanceof Number ? new Date(((Number) exp).longValue() * 1000L) : null;
    }

    /**
     * Returns a deep copy.
     *
     * @return the copy
     */
    @SuppressWarnings("unchecked")
    public JwtClaimsSet copy() {
        return new JwtClaimsSet((Map<String, Object>) toJsonValue().copy().getObject());
    }
}
