// Stand-in for the outside JOSE library: builds a JWT claims set.
package org.braledex.json.jose.builders;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;

/** Builds a {@link JwtClaimsSet}. */
public class JwtClaimsSetBuilder {

    private final JwtClaimsSet claimsSet = new JwtClaimsSet();

    /**
     * Sets the "iss" claim.
     *
     * @param issuer the issuer
     * @return this builder
     */
    public JwtClaimsSetBuilder iss(final String issuer) {
        claimsSet.put(JwtClaimsSetKey.ISS.value(), issuer);
        return this;
    }

    /**
     * Sets the "sub" claim.
     *
     * @param subject the subject
     * @return this builder
     */
    public JwtClaimsSetBuilder sub(final String subject) {
        claimsSet.put(JwtClaimsSetKey.SUB.value(), subject);
        return this;
    }

    /**
     * Sets the "aud" claim.
     *
     * @param audience the audience
     * @return this builder
     */
    public JwtClaimsSetBuilder aud(final List<String> audience) {
        claimsSet.put(JwtClaimsSetKey.AUD.value(), new ArrayList<>(audience));
        return this;
    }

    /**
     * Sets the "exp" claim, in seconds since the epoch.
     *
     * @param expirationTime the expiration time
     * @return this builder
     */
    public JwtClaimsSetBuilder exp(final Date expirationTime) {
        claimsSet.put(JwtClaimsSetKey.EXP.value(), expirationTime.getTime() / 1000L);
        return this;
    }

    /**
     * Adds claims.
     *
     * @param claims the claims
     * @return this builder
     */
    public JwtClaimsSetBuilder claims(final Map<String, ?> claims) {
        claims.forEach(claimsSet::put);
        return this;
    }

    /**
     * Returns the claims set.
     *
     * @return the claims set
     */
    public JwtClaimsSet build() {
        return claimsSet.copy();
    }
}
