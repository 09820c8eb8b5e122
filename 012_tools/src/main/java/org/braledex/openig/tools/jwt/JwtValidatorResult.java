package org.braledex.openig.tools.jwt;

import java.util.List;

import org.braledex.util.Reject;

/** The validation resulting object meant to describe the list of violation detected from the JWT verification engine. */
public final class JwtValidatorResult {
    private final List<Violation> violations;

    /**
     * Creates an instance of the validation engine result object.
     *
     * @param violations the list of detected violations, if any
     */
    JwtValidatorResult(List<Violation> violations) {
        // The list is kept as given, without copying; report always passes a freshly collected
        // list.
        this.violations = Reject.checkNotNull(violations);
    }

    /**
     * Indicates the validity of the engine verdict. The enginge will return {@code true} if no violations have been
     * detected during the process {@code false} otherwise. The {@link #getViolations()} method will holds indicators
     * of the potential detected invalid values.
     *
     * @return true of false depending on the validity of the given JWT
     */
    public boolean isValid() {
        // Validity depends only on emptiness, because successful constraints contribute nothing to
        // the list.
        return violations.isEmpty();
    }

    /**
     * Providing the set of violations if any detected during the validation or an empty list if the JWT succeeded the
     * validation process. This method never return a {@code null} value, if an empty list is returned it means the JWT
     * passed all the validation and constraints. Inspect the violations list for details about the constraint violation
     * state.
     *
     * @return the list of violations for that validation
     */
    public List<Violation> getViolations() {
        // The stored list is returned directly, not a copy.
        return violations;
    }
}
