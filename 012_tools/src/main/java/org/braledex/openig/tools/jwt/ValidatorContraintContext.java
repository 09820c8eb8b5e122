package org.braledex.openig.tools.jwt;

import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Map;

import org.braledex.util.Reject;

/**
 * Utility unmodifiable class-holders holding resource references and values that can be used during the evaluation
 * process of a constraint. This instance will be shared across all the constraints evaluated for a given validation.
 * <p>
 * This class holds the meta-data used to process the constraint-related evaluation of a JWT claim or the JWT
 * itself. Among the properties, the current date time, a skew properties and an attributes map are used for handling
 * collaboration with the {@link Constraints} supported by the library itself. Similarly, if these information are not
 * useful to a specific algorithm of verification, it is unlikely you will need them but are provided.
 */
public class ValidatorContraintContext {

    private final Instant currentDateTime;
    private final TemporalAmount skewAllowance;
    private final Map<String, Object> attributes;

    /**
     * Builds and assemble among other elements the current date time the evaluation of the {@link JwtConstraint} will
     * consider as the reference execution time of the constraint. The {@code skewAllowance} is expected to be provided
     * by the {@link JwtValidator} instance.
     *
     * @param currentDateTime the approximated time of the validator's execution
     * @param skewAllowance the allowed skew within certain set of constraints (for example, {@link Constraints#isInTheFuture()})
     * @param attributes the attributes provided at execution time, copied into an unmodifiable map
     */
    ValidatorContraintContext(Instant currentDateTime,
                              TemporalAmount skewAllowance,
                              Map<String, Object> attributes) {
        // The constructor rejects nulls, because the time constraints dereference both values on
        // every evaluation.
        this.currentDateTime = Reject.checkNotNull(currentDateTime);
        this.skewAllowance = Reject.checkNotNull(skewAllowance);
        // Map.copyOf takes a snapshot, so later changes to the caller's map are not visible to
        // constraints. It also throws on null keys or values.
        this.attributes = Map.copyOf(Reject.checkNotNull(attributes));
    }

    /**
     * Returns the approximative resolution of the date and time when the validation started. This instance
     * is meant to be the time when the current set of Constraints is expected to be evaluated.
     *
     * @return the approximated date time when this executed version of the Constraint is called
     */
    public Instant getCurrentDateTime() {
        return currentDateTime;
    }

    /**
     * Returns the skew allowance applied to the evaluated timestamps when comparing them with the
     * {@link #getCurrentDateTime()} value, to avoid any problem with non-synchronized source date time.
     *
     * @return the skew allowance
     */
    public TemporalAmount getSkewAllowance() {
        return skewAllowance;
    }

    /**
     * An immutable version of the attributes processed during the construction the current {@link JwtValidator}'s
     * execution. No further modifications will be allowed on them.
     * <p>
     * This holds the attributes provided by the caller through the
     * {@link JwtValidator#report(org.braledex.json.jose.jwt.Jwt, Map)} method.
     *
     * @param <T> type of the mapped value of the key-value pair
     * @param name the name of the attribute mapped with the name
     * @return the value of the given attribute or {@code null} if the attribute name does not exist
     */
    public <T> T getAttribute(String name) {
        // The cast is unchecked. A wrong T only fails where the caller uses the value. The map
        // comes from Map.copyOf, so an absent name returns null but a null name throws.
        return (T) attributes.get(name);
    }
}
