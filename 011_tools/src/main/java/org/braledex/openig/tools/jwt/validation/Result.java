package org.braledex.openig.tools.jwt.validation;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.tools.jwt.validation.Violation.NULL_ADAPTER;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * The {@link JwtValidator} uses a {@code Result} object to record the results of each validation step.
 */
public final class Result {
    /**
     * Success is encoded as a null violation, and this one shared instance serves every success.
     */
    private static final Result SUCCESS = new Result(null);
    static final Result FAILURE_DUE_TO_NULL_ADAPTER = new Result(NULL_ADAPTER);

    /**
     * Assigned only in the constructor, so the shared SUCCESS and FAILURE_DUE_TO_NULL_ADAPTER
     * instances never change.
     */
    private Violation violation;

    Result(Violation violation) {
        this.violation = violation;
    }

    /**
     * Record a successful result.
     *
     * @return a {@code Result} instance to indicate success.
     */
    public static Result success() {
        return SUCCESS;
    }

    /**
     * Build a {@code Result} instance that holds the violation describing a validation error.
     *
     * @param violation
     *         the violation
     *
     * @return a {@code Result} instance that carries the violation
     */
    public static Result failure(Violation violation) {
        // Null is rejected because a null violation would read as success.
        return new Result(requireNonNull(violation));
    }

    /**
     * Violation itself rejects a null message.
     */
    static Result failure(String message) {
        return new Result(new Violation(message));
    }

    /**
     * @return {@code true} if the result carries a successful result.
     */
    public boolean isSuccess() {
        return violation == null;
    }

    /**
     * @return {@code true} if the result carries a failure.
     */
    public boolean isFailure() {
        return violation != null;
    }

    /**
     * @return the validation violation or {@code null}
     */
    public Violation getViolation() {
        return violation;
    }

    /**
     * Returns an already completed promise, for constraints that decide synchronously.
     */
    public Promise<Result, NeverThrowsException> asPromise() {
        return Promises.newResultPromise(this);
    }
}
