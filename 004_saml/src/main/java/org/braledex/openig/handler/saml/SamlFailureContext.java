/*
 * A child context named "samlFailure" that records a required status and an exception, which may
 * be null, on top of its parent context.
 */
package org.braledex.openig.handler.saml;

import static java.util.Objects.requireNonNull;

import org.braledex.http.protocol.Status;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

public class SamlFailureContext extends AbstractContext {

    private static final String NAME = "samlFailure";
    private final Status status;
    private final Exception exception;

    SamlFailureContext(Context parent, Status status, Exception exception) {
        super(parent, NAME);
        this.status = requireNonNull(status);
        this.exception = exception;
    }

    public Status getStatus() {
        return status;
    }

    public Exception getException() {
        return exception;
    }
}
