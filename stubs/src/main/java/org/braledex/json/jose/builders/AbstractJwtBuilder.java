// Stand-in for the outside JOSE library: the base of the signed and encrypted JWT builders.
package org.braledex.json.jose.builders;

import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** Holds the claims set of the JWT to build. */
public abstract class AbstractJwtBuilder {

    /** The claims set. */
    protected JwtClaimsSet claimsSet = new JwtClaimsSet();

    /**
     * Sets the claims set.
     *
     * @param claimsSet the claims set
     * @return this builder
     */
    public AbstractJwtBuilder claims(final JwtClaimsSet claimsSet) {
        this.claimsSet = claimsSet;
        return this;
    }

    /**
     * Returns the JWT, to be signed or encrypted when built.
     *
     * @return the JWT
     */
    public abstract Jwt asJwt();

    /**
     * Returns the compact JWT.
     *
     * @return the signed or encrypted JWT
     */
    public String build() {
        return asJwt().build();
    }
}
