package org.braledex.openig.filter;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * The JwtBuilder context is a simple context exposing the built Jwt value and as {@link JsonValue} the
 * claims set. This Context can be used by subsequent filters for different purpose.
 * Within an expression, the Context appears as {@code jwtBuilder} (constant {@link #NAME}).
 */
public class JwtBuilderContext extends AbstractContext {
    /** Name in the heap and within the expressions. */
    public static final String NAME = "jwtBuilder";

    private final Jwt jwt;
    private final String value;
    private final JsonValue claims;

    JwtBuilderContext(Context parent, Jwt jwt) {
        super(parent, NAME);
        // A null JWT fails here, before build() is called on it.
        this.jwt = Objects.requireNonNull(jwt, "The JWT cannot be null");
        // Serialized once at construction, so getValue() always returns the same string for this
        // context.
        this.value = jwt.build();
        // A copy of the claims is wrapped read-only. Later changes to the Jwt are not seen, and
        // callers cannot add or remove top-level claims through this context.
        this.claims = new JsonValue(Collections.unmodifiableMap(
                (Map) jwt.getClaimsSet().toJsonValue().copy().getObject()));
    }

    /**
     * Returns the compact serialized encoding of this JWT as a String.
     * This encoding consists of three base-64 encoded components (headers, body, and signature)
     * separated by '.' characters.
     * @return the compact serialized encoding of this JWT
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the claims set as {@link JsonValue}.
     * It could help writing expressions using the result.
     * @return the claims set
     */
    public JsonValue claimsAsJsonValue() {
        return this.claims;
    }

    /**
     * Returns the claims as a map.
     * @return the claims
     */
    public Map<String, Object> claims() {
        return this.claims.asMap();
    }

    /**
     * Getter for the jwt object, needed for unit testing only.
     * @return the jwt object behind
     */
    @VisibleForTesting
    Jwt getJwt() {
        return this.jwt;
    }
}
