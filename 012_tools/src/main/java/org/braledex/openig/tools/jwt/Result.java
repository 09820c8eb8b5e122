package org.braledex.openig.tools.jwt;

import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Holding class meant to store the {@link Violation} of a given constraint evaluation.
 * <p>
 * The {@link JwtClaimConstraint#apply(ValidatorContraintContext, String, Object)} and
 * {@link JwtConstraint#apply(ValidatorContraintContext, org.braledex.json.jose.jwt.Jwt)} methods use this class as
 * the result of their evaluation.
 * <p>
 * Once awaited after the completion of the evaluation or chaining it, the returned instance of this class tells and
 * exposes the achieved status of the evaluation of a given constraint. If the constraint verdict is {@link #isSuccess() true},
 * this means the validation rules were successful and so {@link #getViolation()} will return {@code null};
 * <p>
 * If {@link #isFailure() true}, this means that at least one rule has violated and this check will showcase this violation
 * with more information by a non {@code null} instance of a {@link Violation} when calling the {@link #getViolation()}
 * method.
 */
public final class Result {
    /**
     * A null violation is what encodes success, so a single shared instance serves every
     * successful evaluation.
     */
    private static final Result SUCCESS = new Result(null);
    /**
     * This is shared as well, since its violation is a fixed constant.
     */
    static final Result FAILURE_DUE_TO_NULL_ADAPTER = new Result(Violation.NULL_ADAPTER);

    /**
     * The field is assigned only in the constructor, so the shared instances never change state.
     */
    private Violation violation;

    /**
     * The package-private constructor accepts null, which is how SUCCESS is built.
     */
    Result(Violation violation) {
        this.violation = violation;
    }

    /**
     * Returns the shared resulting instance informing the status of the validation is a {@code success}.
     *
     * @return a success {@link Result} instance, can be returned as a promise through the {@link #asPromise()} method
     *         or used to wrap another value in the {@code Promise} flow of the validation.
     */
    public static Result success() {
        return SUCCESS;
    }

    /**
     * Creates a new resulting instance informing the status of a JWT constraint verification , along the {@link Violation}
     * associated to the causing exception of this invalid assertion. Indeed a {@code failure} value is used when the
     * validation failed at evaluating a specific constraint.
     *
     * @param violation the specific value that raised the exception
     * @return a failure {@link Result} instance, can be returned as a promise through the {@link #asPromise()} method
     *         or used to wrap another value in the {@code Promise} flow of the validation
     */
    public static Result failure(Violation violation) {
        // Null is rejected so that a failure can never be mistaken for a success, which is encoded
        // as a null violation.
        return new Result(Reject.checkNotNull(violation));
    }

    /**
     * Shortcut method for {@link #failure(Violation)} method.
     *
     * @param message the violation message to add as a context to the result report
     * @return a failure {@link Result} instance, can be returned as a promise through the {@link #asPromise()} method
     *         or used to wrap another value in the {@code Promise} flow of the validation
     * @see #failure(Violation)
     */
    static Result failure(String message) {
        // The Violation constructor rejects a null message, so this still always produces a
        // failure.
        return new Result(new Violation(message));
    }

    /**
     * Returns {@code true} if this result indicates that the evaluation was successful, {@code false} else.
     *
     * @return {@code true} if the evaluation was successful, {@code false} else.
     */
    public boolean isSuccess() {
        // Success and failure are derived only from whether a violation is present. Exactly one of
        // them is true.
        return violation == null;
    }

    /**
     * Returns {@code true} if this result indicates that the evaluation was a failure, {@code false} else.
     *
     * @return {@code true} if the evaluation was a failure, {@code false} else.
     */
    public boolean isFailure() {
        return violation != null;
    }

    /**
     * Returns the {@link Violation} instance if this {@link Result} instance has been created from a
     * failure evaluation, otherwise, returns {@code null}. Consider using {@link #isFailure()} to know whether this
     * resulting instance is the result of a failure.
     *
     * @return the violation instance to investigate the precise cause, returns {@code null} if this validation
     * result object is indicating a success.
     */
    public Violation getViolation() {
        return violation;
    }

    /**
     * Wrap this evaluation assertion result to a {@link Promise} instance to allow spreading the value in
     * a promised flow with other {@code Promise}s if required by a more complex assertion on a JWT claim. This
     * {@code Promise} instance will never return an {@link NeverThrowsException}.
     *
     * @return the {@link Promise} of this result instance that never throws any exception
     */
    public Promise<Result, NeverThrowsException> asPromise() {
        // The returned promise is already completed with this result.
        return Promises.newResultPromise(this);
    }
}
