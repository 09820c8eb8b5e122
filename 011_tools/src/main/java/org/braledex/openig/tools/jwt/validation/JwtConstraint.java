package org.braledex.openig.tools.jwt.validation;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Interface specifying a constraint on a {@link org.braledex.json.jose.jwt.Jwt}.
 */
@FunctionalInterface
public interface JwtConstraint {

    /**
     * Applies this functional interface on the inputs.
     *
     * @param context    the {@link ValidatorConstraintContext} to check against
     * @return a {@link Promise} containing the {@link Result} of the validation
     */
    Promise<Result, NeverThrowsException> apply(ValidatorConstraintContext context);
}
