// Stand-in for the outside JOSE library: the registered JWT claim names.
package org.braledex.json.jose.jwt;

/** The registered claim names of RFC 7519. */
public enum JwtClaimsSetKey {
    /** Issuer. */
    ISS,
    /** Subject. */
    SUB,
    /** Audience. */
    AUD,
    /** Expiration time. */
    EXP,
    /** Not before. */
    NBF,
    /** Issued at. */
    IAT,
    /** JWT id. */
    JTI;

    /**
     * Returns the claim name as written in a JWT.
     *
     * @return the lower-case name
     */
    public String value() {
        return name().toLowerCase();
    }

    @Override
    public String toString() {
        return value();
    }
}
