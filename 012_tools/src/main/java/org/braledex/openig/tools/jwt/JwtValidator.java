package org.braledex.openig.tools.jwt;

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
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validation engine to perform assertions on JWT tokens.
 * <p>
 * The typical usage of this engine is to analyse and validate the flow of generated, signed or encrypted
 * outgoing JWT tokens or to assess the validation of tokens received on an endpoint.
 * <p>
 * This time-oriented validity engine is using an internal {@link Clock} determining the current date time instance of
 * each validation.
 * <p>
 * This engine offers a way to evaluate, to a certain point, the consistency of JWT tokens by providing
 * several built-in constraint to be applied on claims and the entire JWT or dynamically providing new customized
 * constraint to evaluate a specific JWT of claim's entry.
 * <p>
 * The documentation holds specific details about the scheme and the verified details when applying a specific
 * constraint.
 * <p>
 * All the operations of this class are not blocking and asynchronous. Only the {@code report} methods return
 * the {@link Promise} of the verification, all the others if any return this class's {@link Builder}.
 * <p>
 * Usage example:
 * <pre>{@code
 * JwtValidator validator = JwtValidator.builder(clock)
 *                                      .claims("iss", isEqualTo("https://issuer.example"))
 *                                      .jwt(hasClaims())
 *                                      .build();
 *
 * validator.report(jwt)
 *          .thenOnResult(result -> {
 *              if (!result.isValid()) {
 *                  result.getViolations()
 *                        .stream()
 *                        .map(Violation::getDescription)
 *                        .forEach(System.out::println);
 *              }
 *          });
 * }</pre>
 */
public final class JwtValidator {
    /**
     * The logger is used only to record transformer exceptions from Builder.applyTransformation.
     */
    private static final Logger logger = LoggerFactory.getLogger(JwtValidator.class);
    private final Clock clock;
    private final List<JwtConstraint> jwtConstraints;
    private final TemporalAmount skewAllowance;

    private JwtValidator(final Builder builder) {
        clock = builder.clock;
        skewAllowance = builder.skewAllowance;
        // unmodifiableList wraps a copy of the builder's list. Constraints added to the same
        // builder after build() therefore do not apply to this validator.
        jwtConstraints = Collections.unmodifiableList(new ArrayList<>(Reject.checkNotNull(builder.jwtConstraints)));
    }

    /**
     * Perform the validation on the given {@link Jwt} instance base on the set of rules and constraints set within
     * this engine instance.
     * <p>
     * The process of this method is to perform every constraint added to the engine, wait for the asynchronous result
     * and build the resulting validator result. If no violations are reported by the constraints, the resulting
     * validation object will not be holding any reported violation.
     * <p>
     * If the given JWT is {@code null}, the result exposes the {@code NULL_JWT} {@link Violation}.
     * <p>
     * If for any reasons, the twisting of the given JWT fails (returning a {@code null} value) the result of this
     * validation will expose the {@code NULL_ADAPTER} {@link Violation}, consider checking that value or identify a
     * valid twisting sequence to avoid this problem.
     * <p>
     * Look at the description of this JWT engine for a code sample.
     *
     * @param jwt the JWT instance to assert its validity
     * @return a promise of the result of this validation event, will never throw an exception
     *
     * @see Builder#claim(String, Function, JwtClaimConstraint)
     * @see Builder#claim(String, JwtClaimConstraint)
     * @see Builder#claims(String, JwtClaimConstraint)
     * @see Builder#jwt(JwtConstraint)
     * @see Builder#claimSet(String, java.util.function.Function, JwtClaimConstraint)
     */
    public Promise<JwtValidatorResult, NeverThrowsException> report(Jwt jwt) {
        // An empty attributes map means getAttribute returns null for every name.
        return report(jwt, Collections.emptyMap());
    }

    /**
     * Perform the validation on the given {@link Jwt} instance base on the set of rules and constraints set within
     * this engine instance. In addition to this method {@link #report(Jwt)}, it is possible to provided some additional
     * attributes made available to the constraints through the {@link ValidatorContraintContext}.
     * <p>
     * The engine is meant to be generic and doesn't require anything from the JWT itself or the attributes given,
     * depending on the configuration or the set of constraints to apply, the implementation should handle these values
     * to perform correctly the validation.
     * <p>
     * If for any reasons, the received {@code attributes} are not relevant for the validation the given set should be
     * simply ignored.
     * <p>
     * Look at the description of this JWT engine for a code sample usage of this method.
     *
     * @param jwt the JWT instance to assert its validity
     * @param attributes some attributes made available to the constraints, must not be {@code null}
     * @return a promise of the result of this validation event, will never throw an exception
     */
    public Promise<JwtValidatorResult, NeverThrowsException> report(Jwt jwt, Map<String, Object> attributes) {
        // A null JWT short-circuits. No constraint runs, and the result holds exactly one
        // violation.
        if (jwt == null) {
            return Promises.newResultPromise(new JwtValidatorResult(Collections.singletonList(Violation.NULL_JWT)));
        }

        // The clock is read once per report, so every constraint compares against the same
        // instant. The attributes are copied with Map.copyOf, so a null attributes map, or null
        // keys or values, throw here rather than producing a violation.
        final ValidatorContraintContext contraintContext = new ValidatorContraintContext(clock.instant(),
                                                                                         skewAllowance,
                                                                                         attributes);

        // Every constraint is started; none is skipped because another failed. A success maps to a
        // null violation and a failure to its Violation.
        List<Promise<Violation, NeverThrowsException>> promises = jwtConstraints.stream()
                                                                                .map(constraint -> constraint.apply(contraintContext, jwt).then(Result::getViolation))
                                                                                .collect(Collectors.toList());

        // The null entries from successes are dropped. For example, three constraints with one
        // failure yield a one-element list, and no failures yield an empty list, which makes the
        // result valid.
        return Promises.when(promises)
                       .then(violations -> new JwtValidatorResult(violations.stream()
                                                                            .filter(Objects::nonNull)
                                                                            .collect(Collectors.toList())));
    }

    /**
     * Builder method of the engine returning a new instance of this class's {@link Builder} class to configure the
     * validation engine. The given {@link Clock} object is used in order to calculate the current date time of each
     * validation performed by the engine.
     * <p>
     * An instance of this builder keeps a mutable state. No checks and assertions are performed at this time, any claim
     * with an invalid key or value will not be detected, asynchronous behaviour is not detected either. It means that
     * any invalid JWT token subject of an assertion should be detected and handled by the constraints applying on their
     * value.
     *
     * @param clock the UTC clock used to obtain the current date time of each {@link #report(Jwt)} call
     * @return a new instance of this engine's builder
     */
    public static Builder builder(Clock clock) {
        return new Builder(clock);
    }

    /**
     * JWT validation engine builder class meant to provide fluent interface for declaring the JWT's claims constraints.
     * <p>
     * The order of the claims declaration indicates the order of the evaluation of each claim's set of constraint.
     * For list of default provided claim constraints, refer to the {@link Constraints} documentation.
     */
    public static class Builder {

        /**
         * Every claim, claims and claimSet declaration ends up in this list through jwt(), in
         * declaration order.
         */
        private final List<JwtConstraint> jwtConstraints = new ArrayList<>();
        private final Clock clock;
        /**
         * With zero skew, time-based constraints compare timestamps against the current instant
         * exactly.
         */
        private TemporalAmount skewAllowance = Duration.ZERO;

        Builder(Clock clock) {
            this.clock = Reject.checkNotNull(clock);
        }

        /**
         * Configure the skew allowance to consider by default when verifying all the JWT claims. If the Constraints
         * implementing a time strategy, like {@link Constraints#isInThePast()} then this time is considered by the
         * constraint evaluation. However, there is no requirement to use a any time-based strategy for this JWT
         * verification.
         * <p>
         * By default, the skew value is {@link Duration#ZERO}. Using this setting would allow some tolerance in the
         * validity assertion of time-based JWT claims.
         *
         * @param skewAllowance the amount of time to consider when evaluating a date time based candidate
         * @return this {@link Builder} object to add further constraints
         */
        public Builder withSkewAllowance(TemporalAmount skewAllowance) {
            // Null is rejected, because the context constructor would otherwise fail on every
            // report.
            this.skewAllowance = Reject.checkNotNull(skewAllowance);
            return this;
        }

        /**
         * Declare a claim to evaluate, basing on the provided key given as a usual JSON representation (such as
         * {@code payload.cache.sent_date}), applying a {@link Function} to transform the value and adapt it to the
         * final {@link JwtClaimConstraint} consumable instance. If the claim is undefined or has a {@code null} value,
         * the constraint is not applied and a violation is reported instead.
         * <p>
         * This transformation needs to be written to be safe as possible without throwing any exception. If an
         * exception is thrown, it is logged and a violation is reported instead of applying the constraint.
         *
         * @param key the JWT claim's name to evaluate, the key's value is a JSON-expressed value
         * @param transformer the transformation to apply and make the JWT claim adapted to the given
         *                    {@link JwtClaimConstraint}
         * @param jwtClaimConstraint the constraint to be applied on the value of the claim having the given claim's
         *                           name
         * @param <T> the type of the converted JWT claim
         * @param <E> Function-declared Exception type
         * @return this pre-assembled builder to further declare constraints
         */
        public <T, E extends Exception> Builder claim(String key,
                                                      Function<JsonValue, ? extends T, E> transformer,
                                                      JwtClaimConstraint<T> jwtClaimConstraint) {
            Reject.ifNull(transformer);
            // The pointer is parsed once at declaration, not on each report. A null key fails
            // here.
            final JsonPointer ptr = new JsonPointer(Reject.checkNotNull(key));
            // Every route to "no value" gives an empty Optional: no claims set, no value at the
            // pointer, JSON null, and a transformer that returns null or throws. Optional.map
            // turns a null result into empty. The constraint therefore never receives null through
            // this method, and claimSet reports the generic violation instead.
            return claimSet(key,
                            claimSet -> claimSet.map(JWObject::toJsonValue)
                                                .map(jsonValue -> jsonValue.get(ptr))
                                                .filter(JsonValue::isNotNull)
                                                .map(value -> applyTransformation(transformer, value)),
                            jwtClaimConstraint);
        }

        /**
         * Helper method that would apply the given {@link Function} to the given {@link JsonValue} value. The transformation
         * could fail, and the implementation should prevent from propagating such exception since the
         * {@link #claim(String, Function, JwtClaimConstraint)} constraint will handle correctly the case by converting it
         * to a {@link Violation} (as a failure {@link Result}).
         *
         * @param transformer the transformer from the given argument to an instance of the same type
         * @param value the value to apply the transformation on
         * @param <T> the type of the converted JWT claim
         * @param <E> Function-declared Exception type
         * @return the converted value or {@code null} if an error occurred
         */
        private <T, E extends Exception> T applyTransformation(Function<JsonValue, ? extends T, E> transformer,
                                                               JsonValue value) {
            try {
                return transformer.apply(value);
            } catch (Exception e) {
                // The exception is logged rather than rethrown so the report promise still
                // completes normally.
                logger.warn("An error occurred when applying the transformation on '{}'",
                            value,
                            e);
                // Null here becomes an empty Optional in claim(), which claimSet turns into a
                // violation.
                return null;
            }
        }

        /**
         * Specialized version of the {@link #claim(String, Function, JwtClaimConstraint)} method version that uses a
         * function based of the {@link JsonValueFunctions#identity()} function.
         *
         * @param key the JWT claim's name to evaluate, the key's value is a JSON-expressed value
         * @param jwtClaimConstraint the constraint to be applied on the value of the claim having the given claim's
         *                           name (the given JSON value object will not be {@code null} inside the implementation
         *                           of the constraint, however, one should still check the {@link JsonValue#isNull()}
         *                           or {@link JsonValue#isNotNull()} depending on the expectancy of the constraint)
         * @return this pre-assembled builder to further declare constraints
         * @see #claim(String, Function, JwtClaimConstraint)
         */
        public Builder claim(String key,
                             JwtClaimConstraint<JsonValue> jwtClaimConstraint) {
            // With identity, the constraint receives the JsonValue itself, already filtered to be
            // non-null.
            return claim(key,
                         JsonValueFunctions.identity(),
                         jwtClaimConstraint);
        }

        /**
         * Specialized version of the {@link #claim(String, Function, JwtClaimConstraint)} method version that uses a
         * function calling the {@link JsonValue#asString()} function.
         *
         * @param key the JWT claim's name to evaluate, the key's value is a JSON-expressed value
         * @param jwtClaimConstraint  the constraint to be applied on the string value of the claim
         * @return this pre-assembled builder to further declare constraints
         * @see #claim(String, Function, JwtClaimConstraint)
         */
        public Builder claims(String key, JwtClaimConstraint<String> jwtClaimConstraint) {
            // If asString throws on a claim that is not a string, applyTransformation logs it and
            // a violation is reported.
            return claim(key,
                         value -> value.asString(),
                         jwtClaimConstraint);
        }

        /**
         * Declare a {@link JwtClaimConstraint} on a value computed from the JWT claims set. The adapter transforms the
         * (possibly empty) {@link JwtClaimsSet} of the JWT into the input required by the final
         * {@link JwtClaimConstraint}.
         * <p>
         * If the adapter returns {@code null}, the {@code NULL_ADAPTER} {@link Violation} is reported; if it returns an
         * empty {@link Optional}, a violation is reported without applying the constraint.
         *
         * @param key the claim name to use when reporting the potential {@link Violation} if any to a potential
         *            constraint that would be evaluated
         * @param adapter the adapter to transform the JWT claim set to a dedicated value to apply the
         *                {@link JwtClaimConstraint} assertions
         * @param jwtClaimConstraint the constraint to be applied on the value of the claim having the given claim's
         *                           name
         * @param <T> the type of the transformation to apply on the received claims set
         * @return this {@link Builder} instance to further add constraints
         */
        public <T> Builder claimSet(String key,
                                    java.util.function.Function<Optional<JwtClaimsSet>, Optional<T>> adapter,
                                    JwtClaimConstraint<T> jwtClaimConstraint) {
            // Only the adapter is checked here. The key appears only in constraint calls and
            // violation messages.
            Reject.ifNull(adapter);
            return jwt((context, jwt) -> {
                // A JWT with no claims set gives the adapter an empty Optional, never null.
                Optional<T> adapt = adapter.apply(Optional.ofNullable(jwt.getClaimsSet()));

                if (adapt == null) {
                    // In real case, this should not happen, just be safe
                    return Result.FAILURE_DUE_TO_NULL_ADAPTER.asPromise();
                }

                // An empty result never reaches the constraint. A fresh failure naming the key is
                // returned instead.
                return adapt.map(value -> jwtClaimConstraint.apply(context, key, value))
                            .orElseGet(() -> Result.failure(String.format("Unable to apply the constraint on claim '%s'. This could be due to a null value or an undefined claim",
                                                                          key)).asPromise());
            });
        }

        /**
         * Add the given {@link JwtConstraint} to the set of constraints when assembling the validation engine's instance.
         * <p>
         * Although it is recommended to use the {@link JwtClaimConstraint} support provided by the builder, this approach
         * allows to interpret the entire JWT and apply the given constraint. There is no restriction on what the logic
         * must be done, Java code can be inserted here and build yourself custom assertions and verifications of the
         * entire JWT token.
         * <p>
         * It is possible to chain this method calls to avoid over-using the suggested and recommended solution of
         * declaring directly the attempted constraint to evaluate on a given claim, however the flexibility and the
         * negative impact of this approach could be important for the debugging of the assertions' verdict.
         *
         * @param jwtConstraint the JWT constraint to add
         * @return this {@link Builder} object to further add constraints
         */
        public Builder jwt(JwtConstraint jwtConstraint) {
            // Constraints run and report in the order they are added here.
            jwtConstraints.add(jwtConstraint);

            return this;
        }

        /**
         * Build the validation engine's instance with all the {@link JwtConstraint}s added.
         *
         * @return this engine's instance, immutable and ready to recceive some inspected JWT to verify
         */
        public JwtValidator build() {
            // The built validator copies this builder's constraint list; it does not share it.
            return new JwtValidator(this);
        }
    }
}
