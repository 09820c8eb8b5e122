package org.braledex.openig.tools.jwt;

import static java.util.Optional.ofNullable;
import static org.braledex.openig.tools.jwt.Result.FAILURE_DUE_TO_NULL_ADAPTER;
import static org.braledex.openig.tools.jwt.Result.failure;
import static org.braledex.util.Reject.checkNotNull;
import static org.braledex.util.Reject.ifNull;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.time.Clock;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.jwt.JWObject;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.util.Function;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This component validate a JWT according to given constraints. For this it needs to:
 * <ul>
 *     <li>A non null JWT</li>
 *     <li>A good timing for iat, nbf, exp claims</li>
 *     <li>A set of constraints</li>
 * </ul>
 *
 */
public final class JwtValidator {

    private static final Logger logger = LoggerFactory.getLogger(JwtValidator.class);

    private final Clock clock;
    private final List<JwtConstraint> jwtConstraints;
    private final TemporalAmount skewAllowance;

    private JwtValidator(final Builder builder) {
        this.clock = builder.clock;
        this.skewAllowance = builder.skewAllowance;
        // Rejects modification through the validator itself.
        this.jwtConstraints = Collections.unmodifiableList(new ArrayList<>(checkNotNull(builder.jwtConstraints)));
    }

    /**
     * Generates a report containing violations to be addressed during the validation of the jwt. This can be useful if
     * a client prefers to validate by himself the JWT and be aware of any violations issues. An empty list does not
     * mean that the provided JWT is valid.
     *
     * @param jwt the jwt to be validated
     * @return a promise of the JwtValidatorResult containing the violations
     */
    public Promise<JwtValidatorResult, NeverThrowsException> report(final Jwt jwt) {
        return report(jwt, Collections.emptyMap());
    }

    /**
     * Generates a report containing violations to be addressed during the validation of the jwt. This can be useful if
     * a clients prefer to validate by himself the JWT and be aware of any violations issues. An empty list does not
     * mean that the provided JWT is valid.
     *
     * @param jwt the jwt to be validated
     * @param attributes some attributes used by constraints to evaluate if the JWT is valid or not, mainly
     *                   for replacing placeholders
     * @return a promise of the JwtValidatorResult containing the violations
     */
    public Promise<JwtValidatorResult, NeverThrowsException> report(final Jwt jwt,
                                                                    final Map<String, Object> attributes) {
        if (jwt == null) {
            // A null JWT short-circuits, so no constraint runs and the report holds exactly the
            // single NULL_JWT violation.
            return newResultPromise(new JwtValidatorResult(Collections.singletonList(Violation.NULL_JWT)));
        }

        // The clock is read once per report, so every constraint compares iat, nbf and exp against
        // the same instant. A null attributes map, or one with null keys or values, is rejected
        // here with a NullPointerException.
        final ValidatorConstraintContext constraintContext = new ValidatorConstraintContext(clock.instant(),
                                                                                            skewAllowance,
                                                                                            attributes,
                                                                                            jwt);
        // Every constraint is started in the order it was added to the builder. A passing
        // constraint yields a null violation.
        final List<Promise<Violation, NeverThrowsException>> promises = jwtConstraints.stream()
                .map(constraint -> constraint.apply(constraintContext).then(Result::getViolation))
                .collect(Collectors.toList());
        // Waits for all constraints and drops the null violations, so an empty list only means no
        // constraint reported one.
        return Promises.when(promises)
                .then(violations -> new JwtValidatorResult(violations.stream()
                                                                     .filter(Objects::nonNull)
                                                                     .collect(Collectors.toList())));
    }

    // Fluent API

    /**
     * Creates a new Builder for JWT Validator.
     *
     * @param clock the clock to use to generate current time, typically Clock.systemUTC()
     */
    public static Builder builder(final Clock clock) {
        return new Builder(clock);
    }

    /**
     * Builder for {@link JwtValidator}.
     */
    public static class Builder {

        private final List<JwtConstraint> jwtConstraints = new ArrayList<>();
        private final Clock clock;
        /**
         * With zero skew, iat, nbf and exp are checked against the exact current instant.
         */
        private TemporalAmount skewAllowance = Duration.ZERO;

        Builder(final Clock clock) {
            this.clock = checkNotNull(clock);
        }

        /**
         * Defines the time window to take in acccount for Iat, Nbf, and Exp claims.
         * For example allowance of 5 minutes would be:
         * <ul>
         *     <li>Iat (issued at) will accept jwt in the future but up to 5 minutes</li>
         *     <li>Nbf (not before) will accept jwt valid since more that 5 minutes</li>
         *     <li>Exp (expiration) will accept valid digest since 5 minutes after the expiration</li>
         * </ul>
         * @param skewAllowance a span of time, default value is {@link Duration#ZERO}
         * @return the builder
         */
        public Builder withSkewAllowance(final TemporalAmount skewAllowance) {
            this.skewAllowance = checkNotNull(skewAllowance);
            return this;
        }

        /**
         * Defines a constraint for evaluating the followed JwtClaimConstraint condition against the claim.
         * A parameter in an error MAY be returned indicating which constraint fails.
         *
         * @param claimKey the key of the claim to validate
         * @param transformer a converter to transform the claim if not a string
         * @param jwtClaimConstraint the validation logic to apply on the claim as a java predicate
         * @return the Builder
         */
        public <T, E extends Exception> Builder claim(final String claimKey,
                                                      final Function<JsonValue, ? extends T, E> transformer,
                                                      final JwtClaimConstraint<T> jwtClaimConstraint) {
            // Fails at configuration time rather than on the first validation.
            ifNull(transformer);
            // The key is parsed as a JSON pointer, so "/" separates nested levels. The pointer is
            // built once, at build time, not per validation.
            final JsonPointer ptr = new JsonPointer(checkNotNull(claimKey));
            // A missing claims set, a missing claim, a JSON null claim, or a transformer that
            // throws or returns null all end as an empty Optional. That reaches the "undefined
            // claim" failure in claimSet.
            return claimSet(claimKey,
                    claimSet -> claimSet.map(JWObject::toJsonValue)
                                        .map(jsonValue -> jsonValue.get(ptr))
                                        .filter(JsonValue::isNotNull)
                                        .map(value -> applyTransformation(transformer, value)),
                    jwtClaimConstraint);
        }

        /**
         * Any exception from the transformer is logged and turned into null instead of
         * propagating. The claim then fails its constraint rather than failing the whole report.
         */
        private <T, E extends Exception> T applyTransformation(
                final Function<JsonValue, ? extends T, E> transformer,
                final JsonValue value) {
            try {
                return transformer.apply(value);
            } catch (Exception e) {
                logger.warn("An error occurred when applying the transformation on '{}'", value, e);
                return null;
            }
        }

        /**
         * Defines a constraint for evaluating the followed JwtClaimConstraint condition against the claim.
         * A parameter in an error MAY be returned indicating which constraint fails.
         *
         * @param claimKey the key of the claim to validate
         * @param jwtClaimConstraint the validation logic to apply on the claim as a java predicate
         * @return the Builder
         */
        public Builder claim(final String claimKey, final JwtClaimConstraint<JsonValue> jwtClaimConstraint) {
            // The identity transformer hands the raw JsonValue to the constraint.
            return claim(claimKey, JsonValueFunctions.identity(), jwtClaimConstraint);
        }

        /**
         * Defines a constraint for evaluating the followed JwtClaimConstraint condition against the claim.
         * A parameter in an error MAY be returned indicating which constraint fails.
         *
         * @param claimKey the key of the claim to validate
         * @param jwtClaimConstraint the validation logic to apply on the claim as a java predicate
         * @return the Builder
         */
        public Builder claims(final String claimKey, final JwtClaimConstraint<String> jwtClaimConstraint) {
            // A claim that is not a string fails the asString conversion, and so fails this
            // constraint.
            return claim(claimKey, JsonValue::asString, jwtClaimConstraint);
        }

        /**
         * Defines a constraint for evaluating the followed JwtClaimConstraint condition against the ClaimsSet.
         * A parameter in an error MAY be returned indicating which constraint fails.
         *
         * @param adapter a transformation function to apply on the ClaimSet yielding an Optional
         * @param jwtClaimConstraint the validation logic to apply on the claim as a java predicate
         * @return the builder
         */
        public <T> Builder claimSet(final String claimKey,
                                    final java.util.function.Function<Optional<JwtClaimsSet>, Optional<T>> adapter,
                                    final JwtClaimConstraint<T> jwtClaimConstraint) {
            ifNull(adapter);
            return jwt(context -> {
                // The claims set may be absent, so it is wrapped rather than dereferenced.
                final Optional<T> adapt =
                        adapter.apply(ofNullable(context.getJwt().getClaimsSet()));
                // An adapter returning null rather than an empty Optional gets a dedicated failure
                // instead of a NullPointerException.
                if (adapt == null) {
                    return FAILURE_DUE_TO_NULL_ADAPTER.asPromise();
                }
                // The failure Result and its message are built on every call, even when a value is
                // present. Its promise is only used when the adapter yields an empty Optional.
                return adapt.map(value -> jwtClaimConstraint.apply(context,
                                                                   claimKey,
                                                                   value))
                            .orElseGet(failure(
                                    String.format("Unable to apply the constraint on claim"
                                            + " '%s'. This could be due to a null value"
                                            + " or an undefined claim", claimKey))::asPromise);
            });
        }

        /**
         * Defines a constraint for evaluating the followed JwtConstraint condition against the JWT.
         * A parameter in an error MAY be returned indicating which constraint fails.
         *
         * @param jwtConstraint the validation logic to apply on the claim as a java predicate
         * @return the builder
         */
        public Builder jwt(final JwtConstraint jwtConstraint) {
            // Constraints are kept in call order, which is the order report starts them in.
            jwtConstraints.add(jwtConstraint);
            return this;
        }

        /**
         * Builds the JWT Validator instance.
         * @return an immutable JWT validator
         */
        public JwtValidator build() {
            return new JwtValidator(this);
        }
    }
}
