/*
 * Carries the values every constraint reads during one validation run: the instant read once from
 * the clock, the skew allowance, caller attributes and the JWT. The second constructor keeps the
 * shared values but substitutes another JWT.
 */
package org.braledex.openig.tools.jwt.validation;

import static java.util.Objects.requireNonNull;

import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Map;

import org.braledex.json.jose.jwt.Jwt;

/**
 * The context passed between the different validators for validating a jwt.
 */
public class ValidatorConstraintContext {
    private final Instant currentDateTime;
    private final TemporalAmount skewAllowance;
    private final Map<String, ?> attributes;
    private final Jwt jwt;

    ValidatorConstraintContext(Instant currentDateTime,
                               TemporalAmount skewAllowance,
                               Map<String, ?> attributes,
                               Jwt jwt) {
        this.currentDateTime = requireNonNull(currentDateTime);
        this.skewAllowance = requireNonNull(skewAllowance);
        // Map.copyOf takes an immutable snapshot, so later changes to the caller's map do not
        // reach constraints; it rejects null keys or values.
        this.attributes = Map.copyOf(requireNonNull(attributes));
        this.jwt = requireNonNull(jwt);
    }

    ValidatorConstraintContext(ValidatorConstraintContext context, Jwt jwt) {
        this.currentDateTime = context.currentDateTime;
        this.skewAllowance = context.skewAllowance;
        // The map is already an immutable copy, so sharing it needs no second copy.
        this.attributes = context.attributes;
        this.jwt = requireNonNull(jwt);
    }

    public Instant getCurrentDateTime() {
        return currentDateTime;
    }

    public TemporalAmount getSkewAllowance() {
        return skewAllowance;
    }

    /**
     * The cast is unchecked: a wrong T surfaces as ClassCastException where the caller assigns the
     * value; an absent key yields null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String key) {
        return (T) attributes.get(key);
    }

    public Jwt getJwt() {
        return jwt;
    }
}
