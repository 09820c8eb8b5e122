package org.braledex.openig.tools.jwt.validation;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Checks a single claim. key names the claim and the last argument is its already-extracted value.
 * Implementations must complete with a Result, since the promise type never fails.
 */
@FunctionalInterface
public interface JwtClaimConstraint<T> {
    /**
     * Applies this functional interface on the inputs.
     *
     * @param context    the {@link ValidatorConstraintContext} to check against
     * @param key        the key to check in the claims set
     * @param type       the value of the claim to check
     * @return a {@link Promise} containing the {@link Result} of the validation
     */
    Promise<Result, NeverThrowsException> apply(ValidatorConstraintContext context, String key, T type);
}
