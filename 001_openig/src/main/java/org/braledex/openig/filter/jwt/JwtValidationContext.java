package org.braledex.openig.filter.jwt;

import java.util.Map;
import java.util.Objects;

import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Context added when the filter does validate the JWT, with the following attributes:
 * <ul>
 *     <li>{@code value}: the original string representation of the JWT.</li>
 *     <li>{@code jwt}: a copy of the validated JWT.</li>
 *     <li>{@code claims}: a copy of the validated JWT claims set.</li>
 *     <li>{@code info}: the validated JWT claims, as a map.</li>
 * </ul>
 */
public class JwtValidationContext extends AbstractContext {

    /**
     * Name under which this context is found in the context chain.
     */
    public static final String NAME = "jwtValidation";
    private final String rawJWT;
    private final Jwt jwt;

    /**
     * Build jwt validation {@link Context} which makes possible to keep track of validated token for latter use.
     *
     * @param parent       parent context
     * @param jwt          the string representation of Jwt
     * @param validatedJwt the validated Jwt
     */
    JwtValidationContext(Context parent, String jwt, Jwt validatedJwt) {
        super(parent, NAME);
        // The raw string is required; getValue never returns null.
        this.rawJWT = Objects.requireNonNull(jwt);
        // Copied on the way in, and again on each getter, so neither the caller's Jwt nor callers
        // of this context can change the stored JWT.
        this.jwt = Objects.requireNonNull(validatedJwt).copy();
    }


    /**
     * Raw value of the JWT.
     */
    public String getValue() {
        return rawJWT;
    }

    /**
     * Returns a (defensive) copy of the validated {@link Jwt} object.
     */
    public Jwt getJwt() {
        return jwt.copy();
    }

    /**
     * Returns a copy of the JWT claims structure.
     */
    public JwtClaimsSet getClaims() {
        return jwt.getClaimsSet().copy();
    }

    /**
     * Returns the JWT claims structure, map keys typed by claim name.
     */
    public Map<String, Object> getInfo() {
        // Rebuilt from the stored claims on every call.
        return jwt.getClaimsSet().toJsonValue().asMap();
    }
}
