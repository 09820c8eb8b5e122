package org.braledex.openig.tools.jwt.validation;

import static java.lang.String.format;

import java.time.Instant;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.VerificationKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * all constraints handy construction.
 */
public final class Constraints {
    /**
     * Used when a limit supplier returns null, for example after a failed OperandBuilder
     * transformation. The comparison then fails with a violation instead of throwing.
     */
    private static final String ILLEGAL_NULL_COMPARISON = "Cannot compare '%s' with 'null'";

    /**
     * Holds only static factories and is never instantiated.
     */
    private Constraints() {
        // nothing to do
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when a claim value is equal to the given
     * {@code expected} value.
     *
     * @param expected expected value
     * @param <T> type of the expected value
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T> JwtClaimConstraint<T> isEqualTo(T expected) {
        // equals is called on the expected value, so expected must not be null. A null claim value
        // simply fails the check.
        return (context, key, value) -> {
            if (expected.equals(value)) {
                return Result.success().asPromise();
            } else {
                return Result.failure(
                        new Violation(format("Expected value for claim '%s' to be equal to '%s'", key, expected)))
                        .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when the set claim contains the given {@code expected}
     * value.
     *
     * @param expected expected value
     * @param <T> type of the expected value
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T> JwtClaimConstraint<Collection<T>> contains(T expected) {
        // Membership uses the collection's own contains, so the claim value must not be null.
        return (context, key, value) -> {
            if (value.contains(expected)) {
                return Result.success().asPromise();
            } else {
                return Result.failure(new Violation(format("Expected claim '%s' to contain the value '%s'", key,
                        expected)))
                        .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when the set claim contains only the given
     * {@code expected} value.
     *
     * @param expected expected value
     * @param <T> type of the expected value
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T> JwtClaimConstraint<Collection<T>> containsOnly(T expected) {
        // Both tests are needed. [a] passes, but [a, b] and the duplicate [a, a] fail because
        // their size is 2.
        return (context, key, value) -> {
            if (value.contains(expected) && value.size() == 1) {
                return Result.success().asPromise();
            } else {
                return Result.failure(new Violation(format("Expected claim '%s' to contain only '%s'", key, expected)))
                        .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when a timestamp is in the future.
     *
     * @return a new {@link JwtClaimConstraint}
     */
    public static JwtClaimConstraint<Instant> isInTheFuture() {
        return (context, key, timestamp) -> {
            // Skew extends the deadline. With timestamp 12:00:00, skew 60s and now 12:00:30, the
            // skewed 12:01:00 is after now, so it passes. Being exactly equal to now fails.
            Instant skewedTimestamp = timestamp.plus(context.getSkewAllowance());
            if (skewedTimestamp.isAfter(context.getCurrentDateTime())) {
                return Result.success().asPromise();
            } else {
                return Result.failure(
                        new Violation(format("Expected timestamp '%s' to be after the given datetime", key)))
                        .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when a timestamp is in the past.
     *
     * @return a new {@link JwtClaimConstraint}
     */
    public static JwtClaimConstraint<Instant> isInThePast() {
        return (context, key, timestamp) -> {
            // Skew moves the timestamp back. With timestamp 12:00:30, skew 60s and now 12:00:00,
            // the skewed 11:59:30 is before now, so it passes. Being exactly equal to now fails.
            Instant skewedTimestamp = timestamp.minus(context.getSkewAllowance());
            if (skewedTimestamp.isBefore(context.getCurrentDateTime())) {
                return Result.success().asPromise();
            } else {
                return Result.failure(
                        new Violation(format("Expected timestamp '%s' to be before the given datetime", key)))
                        .asPromise();
            }
        };
    }

    /**
     * The limit is resolved from the context on every evaluation, so it can depend on the JWT
     * being checked. A null limit fails with a violation rather than throwing.
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isGreaterOrEqualTo(
            Function<ValidatorConstraintContext, T> limitSupplier) {
        return (context, key, value) -> {
            T limit = limitSupplier.apply(context);
            if (limit == null) {
                return Result.failure(new Violation(format(ILLEGAL_NULL_COMPARISON, key))).asPromise();
            } else {
                // The comparison reads value >= limit, so limit 5 with value 5 passes. The claim
                // value must not be null for compareTo.
                return limit.compareTo(value) <= 0 ? Result.success().asPromise()
                        : Result.failure(
                            new Violation(format("Expected claim '%s' to be greater than or equal to '%s'", key,
                                    limit)))
                            .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when the set claim value is greater or equal than a
     * given {@code limit} value.
     *
     * @param limit minimum allowed value for the claim
     * @param <T> limit and value type
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isGreaterOrEqualTo(T limit) {
        // The constant supplier ignores the context, so the limit is the same for every JWT.
        return isGreaterOrEqualTo(OperandBuilder.constant(limit));
    }

    /**
     * This is the strict variant of isGreaterOrEqualTo, with the same null-limit handling.
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isGreaterThan(
            Function<ValidatorConstraintContext, T> limitSupplier) {
        return (context, key, value) -> {
            T limit = limitSupplier.apply(context);
            if (limit == null) {
                return Result.failure(new Violation(format(ILLEGAL_NULL_COMPARISON, key))).asPromise();
            } else {
                // The comparison reads value > limit, so limit 5 with value 5 fails.
                return limit.compareTo(value) < 0 ? Result.success().asPromise()
                        : Result.failure(new Violation(format("Expected claim '%s' to be greater than '%s'", key,
                                limit)))
                            .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when the set claim value is greater than a given
     * {@code limit} value.
     *
     * @param limit minimum allowed value for the claim
     * @param <T> limit and value type
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isGreaterThan(T limit) {
        return isGreaterThan(OperandBuilder.constant(limit));
    }

    /**
     * The limit is resolved per evaluation from the context. A null limit fails with a violation.
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isLessOrEqualTo(
            Function<ValidatorConstraintContext, T> limitSupplier) {
        return (context, key, value) -> {
            T limit = limitSupplier.apply(context);
            if (limit == null) {
                return Result.failure(new Violation(format(ILLEGAL_NULL_COMPARISON, key))).asPromise();
            } else {
                // The comparison reads value <= limit, so limit 5 with value 5 passes.
                return limit.compareTo(value) >= 0 ? Result.success().asPromise()
                        : Result.failure(new Violation(format("Expected claim '%s' to be less than or equal to '%s'",
                                key, limit)))
                                .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when the set claim value is less or equal than a
     * given {@code limit} value.
     *
     * @param limit maximum allowed value for the claim
     * @param <T> limit and value type
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isLessOrEqualTo(T limit) {
        return isLessOrEqualTo(OperandBuilder.constant(limit));
    }

    /**
     * This is the strict variant of isLessOrEqualTo, with the same null-limit handling.
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isLessThan(
            Function<ValidatorConstraintContext, T> limitSupplier) {
        return (context, key, value) -> {
            T limit = limitSupplier.apply(context);
            if (limit == null) {
                return Result.failure(new Violation(format(ILLEGAL_NULL_COMPARISON, key))).asPromise();
            } else {
                // The comparison reads value < limit, so limit 5 with value 5 fails.
                return limit.compareTo(value) > 0 ? Result.success().asPromise()
                        : Result.failure(new Violation(format("Expected claim '%s' to be less than '%s'", key,
                                limit)))
                                .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when the set claim value is less than a
     * given {@code limit} value.
     *
     * @param limit maximum allowed value for the claim
     * @param <T> limit and value type
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T extends Comparable<T>> JwtClaimConstraint<T> isLessThan(T limit) {
        return isLessThan(OperandBuilder.constant(limit));
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when a claim value is not {@code null}.
     *
     * @return a new {@link JwtClaimConstraint}
     */
    public static JwtClaimConstraint<JsonValue> isNotNull() {
        return (context, key, value) -> {
            // A JsonValue that wraps a JSON null fails here just like a missing value.
            if (value.isNotNull()) {
                return Result.success().asPromise();
            } else {
                return Result.failure(new Violation(format("Expected claim '%s' to have a value", key)))
                        .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when a set claim value matches the given
     * {@link Pattern}.
     *
     * @param pattern the pattern to validate against
     * @return a new {@link JwtClaimConstraint}
     */
    public static JwtClaimConstraint<String> matches(Pattern pattern) {
        return (context, key, value) -> {
            // matches() must cover the whole string. Pattern "ab" against "abc" fails.
            if (pattern.matcher(value).matches()) {
                return Result.success().asPromise();
            } else {
                return Result.failure(
                        new Violation(format("Expected value for claim '%s' to match to '%s'", key, pattern)))
                        .asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtConstraint} that ensures that a claim set exists and has at least one attribute.
     *
     * @return a new {@link JwtConstraint}
     */
    public static JwtConstraint hasClaims() {
        return context -> {
            Jwt jwt = context.getJwt();
            JwtClaimsSet claimsSet = jwt.getClaimsSet();
            // A missing claims set and a set with zero top-level entries both report EMPTY_CLAIMS.
            if ((claimsSet == null) || (claimsSet.toJsonValue().size()) <= 0) {
                return Result.failure(Violation.EMPTY_CLAIMS).asPromise();
            } else {
                return Result.success().asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtConstraint} that is fulfilled when the input JWT signature has been verified.
     *
     * @param verifier the {@link JwsSignatureVerifier} to use to verify the signature
     * @return a new {@link  JwtConstraint}
     */
    public static JwtConstraint hasValidSignature(JwsSignatureVerifier verifier) {
        return context -> {
            Jwt jwt = context.getJwt();
            // Any JWT that is not a SignedJwt gets the same violation as a signature that does not
            // verify.
            if (jwt instanceof SignedJwt) {
                return verifier.verify((SignedJwt) jwt)
                               .then(verified -> {
                                   if (verified) {
                                       return Result.success();
                                   } else {
                                       return Result.failure(Violation.SIGNATURE_NOT_VERIFIED);
                                   }
                               });
            } else {
                return Result.failure(Violation.SIGNATURE_NOT_VERIFIED).asPromise();
            }
        };
    }

    /**
     * Returns a new {@link JwtConstraint} that is fulfilled when the input Jwt signature has been verified.
     *
     * @param secretsProvider the {@link SecretsProvider} to retrieve secrets
     * @param purpose the {@link Purpose} used to filter out the eligible {@link VerificationKey}s
     * @return a new {@link  JwtConstraint}
     */
    public static JwtConstraint hasValidSignature(SecretsProvider secretsProvider,
                                                  Purpose<VerificationKey> purpose) {
        // Each call wraps the provider in a new SigningManager.
        return hasValidSignature(new JwsSignatureVerifier(new SigningManager(secretsProvider), purpose));
    }

    /**
     * Returns a new {@link JwtConstraint} that checks whether the input JWT is an encrypted JWT that can be decrypted
     * using the given {@link SecretsProvider}, for the given {@link Purpose}.
     *
     * @param secretsProvider the {@link SecretsProvider} that will shop the keys
     * @param purpose         the purpose used to locate the right decryption key from the {@link SecretsProvider}
     * @return a new {@link JwtConstraint}
     */
    public static JwtConstraint canBeDecrypted(SecretsProvider secretsProvider,
                                               Purpose<DataDecryptionKey> purpose) {
        return new JweDecryptionConstraint(secretsProvider, purpose);
    }

    /**
     * Returns a new {@link JwtConstraint} that is satisfied when an encrypted and signed JWT can be decrypted and its
     * signature is correct.
     *
     * @param signatureConstraint  the {@link JwtConstraint} that will be tested against the signature
     * @param decryptionConstraint the {@link JwtConstraint} that will be tested against the encrypted part of the JWT
     * @return a new {@link JwtConstraint}
     */
    public static JwtConstraint hasValidSignatureAndEncryption(JwtConstraint signatureConstraint,
                                                               JwtConstraint decryptionConstraint) {
        // The nesting of the JWT decides whether signature or decryption is checked first.
        return new JwtSignedAndEncryptedConstraint(signatureConstraint, decryptionConstraint);
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that is fulfilled when the claim value is equal to the attribute value
     * that was saved with the same key in the context attributes.
     *
     * @param <T> the type of the returned {@link JwtClaimConstraint}
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T> JwtClaimConstraint<T> equalsAttributeUsingKey() {
        return (context, key, value) -> {
            // The attribute is looked up under the claim's own key. A missing attribute always
            // fails, even when the claim value is null too.
            T expectedValue = context.getAttribute(key);
            if (expectedValue != null && expectedValue.equals(value)) {
                return Result.success().asPromise();
            }

            return Result.failure(
                    new Violation(format("Expected claim '%s':'%s' to be equal to '%s'",
                                         key,
                                         value,
                                         expectedValue)))
                    .asPromise();
        };
    }

    /**
     * Returns a new {@link JwtClaimConstraint} that checks the claim type.
     *
     * @param <T> the type of the returned {@link JwtClaimConstraint}
     * @param expectedType the expected type of the claim value
     * @return a new {@link JwtClaimConstraint}
     */
    public static <T> JwtClaimConstraint<T> isExpectedType(Class<?> expectedType) {
        return (context, key, value) -> {
            // The type is checked against the raw claim in the JWT's claims set under key, not
            // against the value argument.
            Object claim = null;
            JwtClaimsSet claimsSet = context.getJwt().getClaimsSet();

            if (claimsSet != null) {
                claim = claimsSet.getClaim(key);
                if (expectedType.isInstance(claim)) {
                    return Result.success().asPromise();
                }
            }

            // A null claim covers both a missing claims set and an absent claim, so both get the
            // "to exist" wording.
            String message = (claim == null)
                    ? format("Expected claim '%s' to exist and to be of type '%s'",
                            key,
                            expectedType.getName())
                    : format("Expected claim '%s':'%s' to be of type '%s'",
                            key,
                            claim.getClass().getName(),
                            expectedType.getName());

            return Result.failure(new Violation(message)).asPromise();
        };
    }

    /**
     * Builds limit suppliers that read a value out of the JWT under evaluation. They feed the
     * Function-based comparison overloads.
     */
    static final class OperandBuilder {

        private static final Logger logger = LoggerFactory.getLogger(OperandBuilder.class);

        private final Function<Jwt, JsonValue> valueSupplier;

        private OperandBuilder(Function<Jwt, JsonValue> valueSupplier) {
            this.valueSupplier = valueSupplier;
        }

        /**
         * A null pointer is rejected when the supplier is built. The pointer is parsed once and
         * resolved against each JWT's claims set when applied.
         */
        public static OperandBuilder claim(String pointer) {
            JsonPointer ptr = new JsonPointer(Objects.requireNonNull(pointer));
            return new OperandBuilder(jwt -> jwt.getClaimsSet()
                                                .toJsonValue()
                                                .get(ptr));
        }

        /**
         * Returns a supplier that provides a constant value, independently of the context.
         *
         * @param constant the constant to return
         * @param <T> type of the constant
         * @return a new {@link Function} that returns the given constant
         */
        public static <T extends Comparable<T>> Function<ValidatorConstraintContext, T> constant(T constant) {
            // The returned function ignores its context.
            return context -> constant;
        }

        public Function<ValidatorConstraintContext, String> asString() {
            return as(json -> json.asString());
        }

        public Function<ValidatorConstraintContext, Integer> asInteger() {
            return as(json -> json.asInteger());
        }

        public Function<ValidatorConstraintContext, Long> asLong() {
            return as(json -> json.asLong());
        }

        public Function<ValidatorConstraintContext, Double> asDouble() {
            return as(json -> json.asDouble());
        }

        public Function<ValidatorConstraintContext, Boolean> asBoolean() {
            return as(json -> json.asBoolean());
        }

        // A failing transformation is logged and yields null.
        public <T extends Comparable<T>, E extends Exception> Function<ValidatorConstraintContext, T> as(
                org.braledex.util.Function<JsonValue, ? extends T, E> transformer) {
            return context -> {
                // The value is read from the context's JWT at evaluation time, not when the
                // supplier is built.
                JsonValue value = valueSupplier.apply(context.getJwt());
                try {
                    return transformer.apply(value);
                } catch (Exception e) {
                    logger.warn("An error occurred when applying the transformation on '{}'", value, e);
                    // A null result makes the comparison constraints fail with
                    // ILLEGAL_NULL_COMPARISON instead of propagating the exception.
                    return null;
                }
            };
        }
    }
}
