package org.braledex.openig.tools.jwt;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Functional interface aiming to evaluate a given JWT claim.
 * <p>
 * Implementations should not assume a valid state of the claim, the implementation should be bullet proof and
 * prevent throwing unexpected exceptions. It is a safer approach to report the exception in the response's
 * {@link Result} instead of throwing it.
 * <p>
 * Implementations should not assume the state (valid or not) or the given claim of the JWT if not declared explicitly
 * before calling this constraint. Indeed, it is possible to first verify the presence of the claim before to verify the
 * validity of the claim value.
 * <p>
 * The evaluation is performed asynchronously.
 * <p>
 * See the {@link Constraints} utility class for a list of provided default implementations that should be sufficient
 * enough for a wide variety of JWT tokens.
 * <p>
 * If there are several metadata to extract from the JWT claim, prefer chaining the resulting promise avoiding chaining
 * several {@link JwtClaimConstraint} implementations instead. In this context, it might be convenient to delay the
 * evaluation of the given claims. For this purpose, one could restrict a constraint evaluation depending on the previous
 * result of the {@link Result} value.
 *
 * @param <T> the type of the applied transformation to shape the JWT claim
 */
@FunctionalInterface
public interface JwtClaimConstraint<T> {

    /**
     * Apply the current constraint on the given JWT claim.
     * <p>
     * Values passed to this method are not guaranteed to be valid in any ways, the implementation should be aware of
     * this value. For this reason, implementations should also be resilient to any unexpected and untracked exception
     * the same way an NPE might be thrown. Indeed, implementations should not throw an exception during the execution
     * of the {@link #apply(ValidatorContraintContext, String, Object)} method. For this case, the exception should
     * be reported in the {@link Result} instead.
     *
     * @param key the name of the claim: the key supposed to be present in the JWT claim
     * @param value the value of the claim
     * @param constraintContext the validator's constraint context (unmodifiable) to provide metadata about the
     *                          evaluation process and the meta-data contained in the validator
     * @return a {@link org.braledex.util.promise.Promise} promise of the result, will never throws an exception
     */
    Promise<Result, NeverThrowsException> apply(ValidatorContraintContext constraintContext, String key, T value);
}
