package org.braledex.openig.tools.jwt;

import static java.lang.String.format;

import java.time.Instant;
import java.util.Collection;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;

/**
 * A collection of reusable JWT validation constraints.
 * <p>
 * For all the methods that evaluate a JWT claim, within the {@link JwtClaimConstraint} implementation, the {@code null}
 * values for a claim are considered as validation failures.
 */
public final class Constraints {

    /**
     * Only static factories live here, so instances are never needed.
     */
    private Constraints() { }

    /* CLAIM VARIATIONS */

    /**
     * Returns a new constraint that evaluates the given value is equal to the obtained value from the JWT claim.
     *
     * @param expected
     *            the value the claim should be equal to
     * @param <T>
     *            the type of the value
     * @return a new object constraint
     */
    public static <T> JwtClaimConstraint<T> isEqualTo(final T expected) {
        // equals is called on the expected value, so a null actual value fails instead of
        // throwing.
        return (context, key, actual) -> {
            if (expected.equals(actual)) {
                return Result.success().asPromise();
            }
            return Result.failure(new Violation(format("Expected value for claim '%s' to be equal to '%s'", key, expected)))
                         .asPromise();
        };
    }

    /**
     * Returns a new constraint that evaluates the given value to be contained in the obtained value from the JWT
     * claim.
     *
     * @param expected
     *            the value that should be present in the claim
     * @param <T>
     *            the type of the value
     * @return a new constraint to be applied on a claim
     */
    public static <T> JwtClaimConstraint<Collection<T>> contains(final T expected) {
        return (context, key, actual) -> {
            // Membership uses the collection's own contains, so what counts as equal depends on
            // the collection type and on T's equals.
            if (actual.contains(expected)) {
                return Result.success().asPromise();
            }
            return Result.failure(new Violation(format("Expected claim '%s' to contain the value '%s'", key, expected)))
                         .asPromise();
        };
    }

    /**
     * Returns a new constraint that evaluates the given value to be the only one contained in the obtained value from
     * the JWT claim.
     *
     * @param expected
     *            the value that should be only present in the claim
     * @param <T>
     *            the type of the value
     * @return a new constraint to be applied on a claim
     */
    public static <T> JwtClaimConstraint<Collection<T>> containsOnly(final T expected) {
        return (context, key, actual) -> {
            // Both checks are needed. [a] passes, [a, b] fails, and a list [a, a] also fails
            // because its size is 2 even though it holds only a.
            if (actual.contains(expected) && actual.size() == 1) {
                return Result.success().asPromise();
            }
            return Result.failure(new Violation(format("Expected claim '%s' to contain only '%s'", key, expected)))
                         .asPromise();
        };
    }

    /**
     * Returns a new constraint that evaluates an {@link Instant} as being in the future. When evaluating, a skew is
     * allowed. If the given timestamp is in the future (after the validator's {@link ValidatorContraintContext#getCurrentDateTime()})
     * then this instant will be considered as valid.
     * <p>
     * The given skew is used to amend the given timestamp. Allowing the timestamp with extended range to be in the
     * future as well.
     * <p>
     * <b>E.g.:</b> allowing a skew {@code Duration.ofSeconds(60)} with a validator's current datetime
     * {@code 2021-01-01T12:00:00:00Z} (values are made up for the purposes of this documentation), the timestamp
     * {@code 2021-01-01T11:59:30:00Z} would be considered valid since the skew applied on the instant would result an
     * datetime {@code 2021-01-01T12:00:30:00Z <=> 2021-01-01T11:59:30:00Z + 60L } that is considered to be in the
     * future.
     *
     * @return a new constraint applicable for an Instant claim
     */
    public static JwtClaimConstraint<Instant> isInTheFuture() {
        return (context, key, timestamp) -> {
            // The skew widens the accepted range into the past. With now = 12:00:00 and a 60s
            // skew, 11:59:30 becomes 12:00:30 and passes. 11:59:00 becomes exactly 12:00:00, which
            // is not strictly after now, so it fails.
            final Instant skewedTimestamp = timestamp.plus(context.getSkewAllowance());
            if (skewedTimestamp.isAfter(context.getCurrentDateTime())) {
                return Result.success().asPromise();
            }

            // The message carries the claim name, not the timestamp value.
            return Result.failure(new Violation(format("Expected timestamp '%s' to be after the given datetime",
                                                       key)))
                         .asPromise();
        };
    }

    /**
     * Returns a new constraint that evaluates an {@link Instant} as being in the past. When evaluating, a skew is
     * allowed. If the given timestamp is in the past (before the validator's {@link ValidatorContraintContext#getCurrentDateTime()})
     * then this instant will be considered as valid.
     * <p>
     * The given skew is used to amend the given timestamp. Allowing the timestamp with extended range to be in the past
     * as well.
     * <p>
     * <b>E.g.:</b> allowing a skew {@code Duration.ofSeconds(60)} with a validator's current datetime
     * {@code 2021-01-01T12:00:00:00Z} (values are made up for the purposes of this documentation), the timestamp
     * {@code 2021-01-01T12:00:30:00Z} would be considered valid since the skew applied on the instant would result an
     * datetime {@code 2021-01-01T11:59:30:00Z <=> 2021-01-01T12:00:30:00Z - 60L } that is considered to be in the
     * past.
     *
     * @return a new constraint applicable for an Instant claim
     */
    public static JwtClaimConstraint<Instant> isInThePast() {
        return (context, key, timestamp) -> {
            // The skew is subtracted here. With now = 12:00:00 and a 60s skew, 12:00:30 becomes
            // 11:59:30 and passes. 12:01:00 becomes exactly now and fails, because isBefore is
            // strict.
            final Instant skewedTimestamp = timestamp.minus(context.getSkewAllowance());
            if (skewedTimestamp.isBefore(context.getCurrentDateTime())) {
                return Result.success().asPromise();
            }

            return Result.failure(new Violation(format("Expected timestamp '%s' to be before the given datetime",
                                                       key)))
                         .asPromise();
        };
    }

    /**
     * Returns a new constraint to check the {@code not null} value of a JWT claim.
     *
     * @return a new constraint that ensures the value of a claim is {@code not null}
     */
    public static JwtClaimConstraint<JsonValue> isNotNull() {
        return (context, key, value) -> {
            // This tests for JSON null inside a JsonValue, not for a null Java reference.
            if (value.isNotNull()) {
                return Result.success().asPromise();
            }
            return Result.failure(new Violation(format("Expected claim '%s' to have a value", key))).asPromise();
        };
    }

    /* JWT */

    /**
     * Returns a new JWT constraint that evaluates that there are claims registered in the given JWT.
     *
     * @return a new JWT constraint that assesses the emptiness of the claims of a given JWT
     */
    public static JwtConstraint hasClaims() {
        return (context, jwt) -> {
            // The null check must come first, because toJsonValue is called on the claims set. A
            // claims set with zero entries fails the same way as a missing one.
            if (jwt.getClaimsSet() != null && jwt.getClaimsSet().toJsonValue().size() > 0) {
                return Result.success().asPromise();
            }

            return Result.failure(Violation.EMPTY_CLAIMS).asPromise();
        };
    }

    /**
     * Returns a constraint evaluating the JWT has signature and that this signature can be successfully verified.
     *
     * @param verifier the verifier to use
     * @return a JWT contraint evaluating the signature of the given JWT
     */
    public static JwtConstraint hasValidSignature(JwsSignatureVerifier verifier) {
        return (context, jwt) -> {
            // Any JWT that is not a SignedJwt fails with the same violation as a bad signature,
            // and no verification is attempted.
            if (jwt instanceof SignedJwt) {
                SignedJwt signedJwt = (SignedJwt) jwt;
                // The verifier's promise never throws, so its boolean maps directly to success or
                // failure.
                return verifier.verify(signedJwt).then(verified -> {
                    if (verified) {
                        return Result.success();
                    }
                    return Result.failure(Violation.SIGNATURE_NOT_VERIFIED);
                });
            }

            return Result.failure(Violation.SIGNATURE_NOT_VERIFIED).asPromise();
        };
    }

    /**
     * Returns a JWT constraint checking that a given JWT (it could be either signed or not) can be successfully
     * decrypted by the given {@link SecretsProvider} of a {@link Purpose} of {@link DataDecryptionKey}s.
     * <p>
     * Note: if the target JWT is not an {@link org.braledex.json.jose.jwe.EncryptedJwt}, the resulting constraint
     * will evaluate to a failure.
     *
     * @param secretsProvider the secrets provider used in conjunction with the decryption purpose to decrypt the JWT
     *                        to assert
     * @param purpose the purpose associated to the secrets provider to know which decryption key is available for this
     *                purpose
     * @return the resulting JWT constraint
     */
    public static JwtConstraint canBeDecrypted(SecretsProvider secretsProvider, Purpose<DataDecryptionKey> purpose) {
        // The constructor rejects a null provider or purpose here, at declaration time, not during
        // evaluation.
        return new JweDecryptionConstraint(secretsProvider, purpose);
    }

    /**
     * Returns a JWT constraint checking the JWT could be decrypt and verified.
     * <p>
     * Depending on the order of encryption and signature (whether it is
     * {@link org.braledex.json.jose.jwe.EncryptedJwt} then {@link SignedJwt} or the other way around), the order of
     * the given constraints will be applied against the respective nested JWT: for an encrypted then signed JWT, the
     * signature is verified first and then the nested encrypted JWT is decrypted; for a signed then encrypted JWT, the
     * decryption is checked first and then the signature of the nested signed JWT is verified.
     *
     * @param signatureConstraint the signature verification to apply
     * @param decryptionConstraint the decryption constraint to apply
     * @return a JWT constraitn that verifies the JWT could be both decrypted and the signature could be verified
     */
    public static JwtConstraint hasValidSignatureAndEncryption(JwtConstraint signatureConstraint,
                                                               JwtConstraint decryptionConstraint) {
        // The signature constraint comes first and the decryption constraint second. Swapping the
        // arguments would apply each to the wrong layer.
        return new JwtSignedAndEncryptedConstraint(signatureConstraint, decryptionConstraint);
    }
}
