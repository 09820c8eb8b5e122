package org.braledex.openig.handler.assertion;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.braledex.openig.tools.jwt.validation.Violation;

/**
 * Thrown to report that the identity assertion could not be provided, possibly with reasons.
 */
public final class IdentityAssertionException extends Exception {

    private static final long serialVersionUID = -1;

    /**
     * The field is transient, so after deserialization it is null and violations() returns an
     * empty optional.
     */
    private final transient List<Violation> violations;

    public IdentityAssertionException(String message) {
        super(message);
        this.violations = null;
    }

    public IdentityAssertionException(String message, List<Violation> violations) {
        super(message);
        // A null list is rejected here, so an empty optional only comes from the other
        // constructors or from deserialization.
        this.violations = Objects.requireNonNull(violations);
    }

    public IdentityAssertionException(String message, Exception cause) {
        super(message, cause);
        this.violations = null;
    }

    /**
     * Returns the violations that caused this exception.
     * <p>
     * When the exception is not linked with JWT validation, this method returns an empty optional.
     */
    public Optional<List<Violation>> violations() {
        return Optional.ofNullable(violations);
    }
}
