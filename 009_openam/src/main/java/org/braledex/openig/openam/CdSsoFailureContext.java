package org.braledex.openig.openam;

import java.util.Objects;

import org.braledex.http.protocol.Form;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * A {@link Context} whose purpose is to provide information about CDSSO failure.
 */
public class CdSsoFailureContext extends AbstractContext {

    /**
     * This field must be kept in sync with the associated name of
     * {@link CdSsoFailureContextResolver}.
     */
    public static final String NAME = "cdssoFailure";

    /**
     * Form field names read by valueOfForm.
     */
    public static final String F_ERROR = "error";
    public static final String F_ERROR_DESCRIPTION = "error_description";

    /**
     * Error codes that can be used as the error value of a failure context.
     */
    public static final String E_ACCESS_DENIED = "access_denied";
    public static final String E_INVALID_REQUEST = "invalid_request";
    public static final String E_INVALID_TOKEN = "invalid_token";
    public static final String E_SERVER_ERROR = "server_error";

    private final String error;
    private final String description;
    private final Throwable throwable;

    /**
     * Create a context for the CDSSO failure from a Form.
     *
     * @param parent
     *            the parent context.
     * @param form
     *            form to handle.
     * @return "cdssoFailure" context resolved from a Form.
     */
    static CdSsoFailureContext valueOfForm(final Context parent, final Form form) {
        // A form that lacks either field yields null from getFirst. The constructor then throws
        // NullPointerException instead of building a context with a missing error.
        return new CdSsoFailureContext(parent, form.getFirst(F_ERROR), form.getFirst(F_ERROR_DESCRIPTION));
    }

    /**
     * Creates a new CDSSO failure context ensuring provided arguments are not {@code null}.
     *
     * @param parent
     *            the parent context.
     * @param error
     *            error code.
     * @param description
     *            error description associated.
     * @throws NullPointerException
     *             if either {@code error} or {@code description} is null.
     */
    CdSsoFailureContext(final Context parent, final String error, final String description) {
        // No throwable is attached when building from an error code and description alone.
        this(parent, error, description, null);
    }

    /**
     * Creates a new CDSSO failure context ensuring provided arguments are not {@code null}.
     *
     * @param parent
     *            the parent context.
     * @param error
     *            error code.
     * @param description
     *            error description associated.
     * @param throwable
     *            throwable related to this failure (can be null)
     * @throws NullPointerException
     *             if either {@code error} or {@code description} is null.
     */
    CdSsoFailureContext(final Context parent,
                        final String error,
                        final String description,
                        final Throwable throwable) {
        super(parent, NAME);
        // error and description are mandatory, while throwable may be null.
        this.error = Objects.requireNonNull(error);
        this.description = Objects.requireNonNull(description);
        // getThrowable can therefore return null, and callers must allow for that.
        this.throwable = throwable;
    }

    /**
     * Returns the error code.
     *
     * @return the error code.
     */
    public String getError() {
        return error;
    }

    /**
     * Returns the description associated to the error.
     *
     * @return the description associated to the error.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the throwable related to the error.
     * @return the throwable related to the error.
     */
    public Throwable getThrowable() {
        // Returns null when the failure was created without a throwable.
        return throwable;
    }
}
