// Stand-in for the outside JOSE library: a JSON web token.
package org.braledex.json.jose.jwt;

/** A JWT: a header, a claims set and its compact form. */
public interface Jwt {

    /**
     * Returns the header.
     *
     * @return the header
     */
    JwtHeader getHeader();

    /**
     * Returns the claims set (null for an encrypted JWT not yet decrypted).
     *
     * @return the claims set
     */
    JwtClaimsSet getClaimsSet();

    /**
     * Returns the compact serialisation, signing or encrypting a new JWT.
     *
     * @return the compact JWT
     */
    String build();

    /**
     * Returns a copy that shares no mutable state with this JWT.
     *
     * @return the copy
     */
    Jwt copy();
}
