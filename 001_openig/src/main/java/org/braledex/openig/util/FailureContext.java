package org.braledex.openig.util;

import static java.util.Objects.requireNonNull;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * A context carrying the failure that a failure handler is called for (name {@code failure}).
 */
public class FailureContext extends AbstractContext {

    private final Throwable exception;

    /**
     * Creates a failure context.
     *
     * @param parent the parent context
     * @param exception the failure
     */
    public FailureContext(final Context parent, final Throwable exception) {
        super(parent, "failure");
        this.exception = requireNonNull(exception);
    }

    /**
     * Returns the failure.
     *
     * @return the failure
     */
    public Throwable getException() {
        return exception;
    }
}
