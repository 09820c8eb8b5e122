/*
 * Carries a failed JWT validation to the failure handler: the raw JWT, which is null when none was
 * found, and an unmodifiable copy of the violations.
 */
package org.braledex.openig.filter.jwt;

import java.util.List;
import java.util.Objects;

import org.braledex.openig.tools.jwt.validation.Violation;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

public class JwtValidationErrorContext extends AbstractContext {
    public static final String NAME = "jwtValidationError";

    private final String jwt;
    private final List<Violation> violations;

    JwtValidationErrorContext(Context parent, String jwt, List<Violation> violations) {
        super(parent, NAME);
        this.jwt = jwt;
        // List.copyOf also rejects null elements, and copying keeps later changes to the caller's
        // list out of this context.
        this.violations = List.copyOf(Objects.requireNonNull(violations));
    }

    public String getJwt() {
        return jwt;
    }

    public List<Violation> getViolations() {
        return violations;
    }
}
