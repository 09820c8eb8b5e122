package org.braledex.openig.tools.jwt.validation;

import static java.lang.String.format;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static org.braledex.util.promise.Promises.when;

import java.time.Clock;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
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
 * A 'SpecBuilder' pattern to validate a JWT.
 */
public final class JwtValidator {

    private static final Logger logger = LoggerFactory.getLogger(JwtValidator.class);

    private final Clock clock;

    private final List<JwtConstraint> jwtConstraints;

    private final TemporalAmount skewAllowance;

    /**
     * The list is a read-only copy of the builder's list, so constraints added to the same builder
     * after build() do not apply to this validator.
     */
    private JwtValidator(Builder builder) {
        this.clock = builder.clock;
        this.skewAllowance = builder.skewAllowance;
        this.jwtConstraints = unmodifiableList(new ArrayList<>(requireNonNull(builder.jwtConstraints)));
    }

    /**
     * Rules of validation with control over success and failure.
     *
     * @param jwt
     *         {@link Jwt} to test
     *
     * @return a promise carrying a {@code JwtValidatorResult}
     */
    public Promise<JwtValidatorResult, NeverThrowsException> report(Jwt jwt) {
        // Uses an empty attribute map, so getAttribute returns null for every key.
        return report(jwt, emptyMap());
    }

    /**
     * Rules of validation with control over success and failure.
     *
     * @param jwt
     *         {@link Jwt} to test
     *
     * @param attributes
     *         Required values for validating a JWT
     *
     * @return a promise carrying a {@code JwtValidatorResult}
     */
    public Promise<JwtValidatorResult, NeverThrowsException> report(Jwt jwt, Map<String, ?> attributes) {
        // A null JWT yields a single NULL_JWT violation and no constraint runs.
        if (jwt == null) {
            return Promises.newResultPromise(new JwtValidatorResult(singletonList(Violation.NULL_JWT)));
        }
        // The clock is read once per call, so every constraint sees the same instant. The context
        // copies the attributes with Map.copyOf, so a null map, or a null key or value in it,
        // throws NullPointerException here rather than producing a violation.
        ValidatorConstraintContext constraintContext = new ValidatorConstraintContext(clock.instant(),
                                                                                      skewAllowance,
                                                                                      attributes,
                                                                                      jwt);
        // Every constraint runs; a failing one does not stop the rest. Each Result is reduced to
        // its violation, which is null on success.
        List<Promise<Violation, NeverThrowsException>> promises = jwtConstraints.stream()
                .map((jwtConstraint -> jwtConstraint.apply(constraintContext).then(Result::getViolation)))
                .collect(toList());

        // Null violations from passing constraints are dropped. An empty list means valid, which
        // includes the case of a validator with no constraints.
        return when(promises).then(violations -> new JwtValidatorResult(violations.stream()
                .filter(Objects::nonNull)
                .collect(toList())));
    }

    public static Builder builder(Clock clock) {
        return new Builder(clock);
    }

    public static class Builder {

        private final List<JwtConstraint> jwtConstraints = new ArrayList<>();

        private final Clock clock;

        /**
         * With no call to withSkewAllowance, no clock skew is tolerated.
         */
        private TemporalAmount skewAllowance = Duration.ZERO;

        Builder(Clock clock) {
            this.clock = requireNonNull(clock);
        }

        public Builder withSkewAllowance(TemporalAmount skewAllowance) {
            this.skewAllowance = requireNonNull(skewAllowance);
            return this;
        }

        /**
         * Adds a new claim constraint to the builder.
         *
         * @param key the key of the claim whose {@link JsonValue} value will be present in {@link ValidatorConstraintContext#jwt}
         * @param transformer transform a {@link JsonValue} in a {@code T} object
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         * @param <T> the type of the claim object to valid.
         * @param <E> the exception declared by the transformer.
         * @return the current builder.
         */
        public <T, E extends Exception> Builder claim(String key,
                                                      Function<JsonValue, ? extends T, E> transformer,
                                                      JwtClaimConstraint<T> jwtClaimConstraint) {
            // Required claim: an absent claim, a JSON null value or a transformer exception all
            // produce a violation naming the key. The key and transformer are null-checked only
            // when the constraint runs, not when it is added.
            return claimSet(key, claimSet -> claimSetTransformer(key, claimSet,
                                                                 requireNonNull(transformer)),
                            jwtClaimConstraint,
                            false);
        }


        /**
         * Adds an optional new claim constraint to the builder.
         *
         * <p>Contrary to the {@link #claim(String, Function, JwtClaimConstraint)} method, if the
         * claim is undefined in {@link ValidatorConstraintContext#jwt}, no error is generated.</p>
         *
         * @param key the key of the claim whose {@link JsonValue} value will be present in {@link ValidatorConstraintContext#jwt}
         * @param transformer transform a {@link JsonValue} in a {@code T} object
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         * @param <T> the type of the claim object to valid.
         * @param <E> the exception declared by the transformer.
         * @return the current builder.
         */
        public <T, E extends Exception> Builder optionalClaim(String key,
                                                              Function<JsonValue, ? extends T, E> transformer,
                                                              JwtClaimConstraint<T> jwtClaimConstraint) {
            // A transformer exception yields an empty Optional, just like an absent claim, so for
            // an optional claim it also passes.
            return claimSet(key, claimSet -> claimSetTransformer(key, claimSet,
                                                                 requireNonNull(transformer)),
                            jwtClaimConstraint,
                            true);
        }

        /**
         * The key is read as a JSON pointer into the claims set. A missing claims set, a missing
         * member and a JSON null all become an empty Optional.
         */
        private <T, E extends Exception> Optional<T> claimSetTransformer(String key,
                                                                         Optional<JwtClaimsSet> claimSet,
                                                                         Function<JsonValue, ? extends T, E> transformer) {
            return claimSet
                    .map(JWObject::toJsonValue)
                    .map(jsonValue -> jsonValue.get(new JsonPointer(requireNonNull(key))))
                    .filter(JsonValue::isNotNull)
                    .map((value -> applyTransformation(transformer, value)));
        }

        /**
         * The exception is logged and turned into null. Optional.map then turns that null into an
         * empty Optional, so the claim is handled as if it were absent.
         */
        private <T, E extends Exception> T applyTransformation(Function<JsonValue, ? extends T, E> transformer,
                                                               JsonValue value) {
            try {
                return transformer.apply(value);
            } catch (Exception e) {
                logger.warn("An error occurred when applying the transformation on '{}'", value, e);
                return null;
            }
        }

        /**
         * Adds a new {@link JsonValue} claim constraint to the builder.
         *
         * @param key the key of the claim whose {@link JsonValue} value will be present in {@link ValidatorConstraintContext#jwt}
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         */
        public Builder claim(String key, JwtClaimConstraint<JsonValue> jwtClaimConstraint) {
            return claim(key, JsonValue::copy, jwtClaimConstraint);
        }

        /**
         * Adds an optional new {@link JsonValue} claim constraint to the builder.
         *
         * <p>Contrary to the {@link #claim(String, JwtClaimConstraint)} method, if the
         * claim is undefined in {@link ValidatorConstraintContext#jwt}, no error is generated.</p>
         *
         * @param key the key of the claim whose {@link JsonValue} value will be present in {@link ValidatorConstraintContext#jwt}
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         */
        public Builder optionalClaim(String key, JwtClaimConstraint<JsonValue> jwtClaimConstraint) {
            return optionalClaim(key, JsonValue::copy, jwtClaimConstraint);
        }

        /**
         * Adds a new {@link String} claim constraint to the builder.
         *
         * @param key the key of the claim whose {@link String} value will be present in {@link ValidatorConstraintContext#jwt}
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         */
        public Builder claims(String key, JwtClaimConstraint<String> jwtClaimConstraint) {
            // If asString fails on the value, this counts as a missing claim and becomes a
            // violation.
            return claim(key, JsonValue::asString, jwtClaimConstraint);
        }

        /**
         * Adds an optional new {@link String} claim constraint to the builder.
         *
         * <p>Contrary to the {@link #claims(String, JwtClaimConstraint)} method, if the
         * claim is undefined in {@link ValidatorConstraintContext#jwt}, no error is generated.</p>
         *
         * @param key the key of the claim whose {@link String} value will be present in {@link ValidatorConstraintContext#jwt}
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         */
        public Builder optionalClaims(String key, JwtClaimConstraint<String> jwtClaimConstraint) {
            // If asString fails on the value here, the constraint passes, as for an absent claim.
            return optionalClaim(key, JsonValue::asString, jwtClaimConstraint);
        }

        /**
         * Adds a new claim constraint to the builder.
         *
         * @param key the key of the claim whose value will be present in {@link ValidatorConstraintContext#jwt}
         * @param adapter a function that takes an optional claim set as input and returns an optional {@code T} that will
         * be passed to the {@link JwtClaimConstraint} to be applied.
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         * @param <T> the type of the claim
         */
        @Deprecated(since = "2024.3.0")
        public <T> Builder claimSet(String key,
                                    java.util.function.Function<Optional<JwtClaimsSet>, Optional<T>> adapter,
                                    JwtClaimConstraint<T> jwtClaimConstraint) {
            // This deprecated form always treats the claim as required.
            return claimSet(key, adapter, jwtClaimConstraint, false);
        }

        /**
         * Adds a new claim constraint to the builder.
         *
         * @param key the key of the claim whose value will be present in {@link ValidatorConstraintContext#jwt}
         * @param adapter a function that takes an optional claim set as input and returns an optional {@code T} that will
         * be passed to the {@link JwtClaimConstraint} to be applied.
         * @param jwtClaimConstraint the {@link JwtClaimConstraint} to apply on the claim
         * @param optional whether this constraint should be treated as an optional claim. If so, it will always pass if the claim
         *                 is not present in the JWT being tested.
         * @param <T> the type of the claim
         */
        public <T> Builder claimSet(String key,
                                    java.util.function.Function<Optional<JwtClaimsSet>, Optional<T>> adapter,
                                    JwtClaimConstraint<T> jwtClaimConstraint,
                                    boolean optional) {
            // Only the adapter is checked when the constraint is added.
            requireNonNull(adapter);
            return jwt(context -> {
                // A JWT without a claims set reaches the adapter as an empty Optional, not as
                // null.
                Optional<T> adapt = adapter.apply(Optional.ofNullable(context.getJwt().getClaimsSet()));
                // An adapter that returns null instead of an Optional fails, even for optional
                // claims.
                if (adapt == null) {
                    return Result.FAILURE_DUE_TO_NULL_ADAPTER.asPromise();
                }
                // The claim constraint runs only when the adapter gives a value. An empty result
                // passes when optional, and otherwise fails with a message naming the key.
                return adapt.map(value -> jwtClaimConstraint.apply(context, key, value))
                        .orElseGet((optional ? Result.success() :
                                Result.failure(format("Unable to apply the constraint on claim '%s'. " +
                                                "This could be due to a null value or an undefined claim",
                                                      key)))::asPromise);
            });
        }

        /**
         * Adds a new constraint to the builder.
         *
         * @param jwtConstraint the {@link JwtConstraint} to be added to the builder.
         */
        public Builder jwt(JwtConstraint jwtConstraint) {
            // Constraints run in the order they are added. Nothing detects duplicates, so a
            // constraint added twice runs twice and can report its violation twice.
            jwtConstraints.add(jwtConstraint);
            return this;
        }

        /**
         * @return a configured {@code JwtValidator}.
         */
        public JwtValidator build() {
            return new JwtValidator(this);
        }
    }
}
