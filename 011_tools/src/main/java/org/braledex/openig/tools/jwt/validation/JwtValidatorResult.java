/*
 * Holds the violations collected from one validation run; an empty list means the JWT passed, and
 * the descriptions can be joined into a single message for logging or errors.
 */
package org.braledex.openig.tools.jwt.validation;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;

import java.util.List;

public final class JwtValidatorResult {

    private final List<Violation> violations;

    JwtValidatorResult(List<Violation> violations) {
        this.violations = requireNonNull(violations);
    }

    public boolean isValid() {
        return violations.isEmpty();
    }

    public List<Violation> getViolations() {
        return violations;
    }

    /**
     * Joins descriptions in list order, for example two violations "a" and "b" give "a, b".
     */
    public String getViolationsAsString() {
        return violations.stream()
                .map(Violation::description)
                .collect(joining(", "));

    }
}
