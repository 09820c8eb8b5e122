package org.braledex.openig.tools.jwt.factory;

import java.util.Map;

import org.braledex.json.jose.jwt.Jwt;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.promise.Promise;

/**
 * Factory creating JWTs from a given claims set.
 */
public interface JwtFactory {
    /**
     * Create a JWT using the current factory and the given claims set.
     *
     * @param claimsSet
     *         the JWT claims set
     * @return a {@link Promise} of a new JWT using the current configuration for the given claims.
     */
    Promise<Jwt, NoSuchSecretException> create(Map<String, Object> claimsSet);
}
