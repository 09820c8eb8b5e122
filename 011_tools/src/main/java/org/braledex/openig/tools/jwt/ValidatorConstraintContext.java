package org.braledex.openig.tools.jwt;

import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Map;

import org.braledex.json.jose.jwt.Jwt;
import org.braledex.util.Reject;

/**
 * Passed to the ClaimConstraint for every jwt claims validation.
 *
 */
public class ValidatorConstraintContext {
    private final Instant currentDateTime;
    private final TemporalAmount skewAllowance;
    private final Map<String, Object> attributes;
    private final Jwt jwt;

    ValidatorConstraintContext(final Instant currentDateTime,
                               final TemporalAmount skewAllowance,
                               final Map<String, Object> attributes,
                               final Jwt jwt) {
        this.currentDateTime = Reject.checkNotNull(currentDateTime);
        this.skewAllowance = Reject.checkNotNull(skewAllowance);
        // Snapshot of the caller's map, so changes made after the report starts are not seen by
        // constraints.
        this.attributes = Map.copyOf(Reject.checkNotNull(attributes));
        this.jwt = Reject.checkNotNull(jwt);
    }

    /**
     * Derived context that keeps the original instant, skew and attributes and only swaps the JWT.
     * Constraints on another JWT are therefore judged at the same moment.
     */
    ValidatorConstraintContext(final ValidatorConstraintContext context,
                               final Jwt jwt) {
        this.currentDateTime = context.currentDateTime;
        this.skewAllowance = context.skewAllowance;
        this.attributes = context.attributes;
        this.jwt = Reject.checkNotNull(jwt);
    }

    /**
     * @return current date time used for the current validation of the JWT
     */
    public Instant getCurrentDateTime() {
        return currentDateTime;
    }

    public TemporalAmount getSkewAllowance() {
        return skewAllowance;
    }

    /**
     * @return some attributes if provided by the user
     */
    public <T> T getAttribute(String key) {
        // Unchecked cast. A wrong T surfaces as a ClassCastException at the caller's assignment,
        // and an unknown key gives null.
        return (T)attributes.get(key);
    }

    /**
     * @return the jwt being validated
     */
    public Jwt getJwt() {
        return jwt;
    }
}
