package org.braledex.openig.tools.jwt;

import org.braledex.json.jose.jwt.Jwt;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Functional interface describing an object to be used as a constraint to evaluate an {@link Jwt} depending if it can
 * be decrypted and/or verified).
 * <p>
 * Implementations should not throw any exception since the returned object is a {@link Promise} implementation that
 * doesn't throw any exception {@link Promise#getOrThrow()} method raising an {@link NeverThrowsException} exception
 * as the underlying type of the exception.
 * <p>
 * Consider returning a failure {@link Result} in such cases.
 */
@FunctionalInterface
public interface JwtConstraint {

    /**
     * Returns the result of this constraint's evaluation a supplied JWT.
     *
     * @param constraintContext the underlying validator's context
     * @param jwt the JWT subject of the evaluation
     * @return a promise of {@link Result} indicating if the given JWT response satisfies the constraint or not
     */
    Promise<Result, NeverThrowsException> apply(ValidatorContraintContext constraintContext, Jwt jwt);
}
