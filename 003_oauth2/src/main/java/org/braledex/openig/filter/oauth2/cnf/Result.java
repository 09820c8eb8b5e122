package org.braledex.openig.filter.oauth2.cnf;

import java.util.Objects;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * The result of a validation of a certificate. It can be a {@link #success} or a {@link #failure(String)}.
 */
public final class Result {

    /**
     * A null description is what marks success, so a single shared instance serves every success.
     */
    private static final Result SUCCESS = new Result(null);
    private final String description;

    private Result(String description) {
        this.description = description;
    }

    /**
     * Creates the success result.
     *
     * @return a successful {@link Result}.
     */
    public static Result success() {
        return SUCCESS;
    }

    /**
     * Creates a failure result.
     *
     * @param description the description of the failure.
     *
     * @return a failed {@link Result}.
     */
    public static Result failure(String description) {
        // A failure must carry a non-null description; otherwise it would read as a success.
        return new Result(Objects.requireNonNull(description));
    }

    /**
     * Return true if the result is a success, false otherwise.
     */
    public boolean isSuccess() {
        return description == null;
    }

    /**
     * Returns true if the result is a failure, false otherwise.
     */
    public boolean isFailure() {
        return description != null;
    }

    /**
     * Returns the description of the failure or {@code null}.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return a successful {@link Promise} instance for this result.
     *
     * @return the promise.
     */
    public Promise<Result, NeverThrowsException> asPromise() {
        return Promises.newResultPromise(this);
    }
}
