package org.braledex.openig.tools.jwt;

import java.util.function.Predicate;

import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * JWT verifier constraint to use to assert the ability to decrypt an {@link EncryptedJwt}.
 */
class JweDecryptionConstraint implements JwtConstraint {

    private final SecretsProvider secretsProvider;
    private final Purpose<DataDecryptionKey> purpose;

    /**
     * Builds a constraint verifying the decryption of the {@link EncryptedJwt} subject of the evaluation.
     *
     * @param secretsProvider the secrets provider instance to use for inspecting the {@link DataDecryptionKey}
     *                        available
     * @param purpose the purpose associated to the decryption key
     */
    JweDecryptionConstraint(SecretsProvider secretsProvider, Purpose<DataDecryptionKey> purpose) {
        // Null arguments fail at construction, so apply never has to handle them.
        this.secretsProvider = Reject.checkNotNull(secretsProvider);
        this.purpose = Reject.checkNotNull(purpose);
    }

    /**
     * Asserts that the given JWT is an {@link EncryptedJwt} that one of the available decryption keys can decrypt.
     *
     * @param constraintContext the underlying validator's context (not used)
     * @param jwt the JWT object to verify
     * @return a promise of a result, depending if the JWT object could be decrypted or not
     */
    @Override
    public Promise<Result, NeverThrowsException> apply(ValidatorContraintContext constraintContext, Jwt jwt) {
        // A JWT that is not encrypted fails before any secret lookup is made.
        if (!(jwt instanceof EncryptedJwt)) {
            return Result.failure(Violation.NOT_ENCRYPTED_JWT).asPromise();
        }
        EncryptedJwt jwe = (EncryptedJwt) jwt;

        // The header key id drives the secret lookup. anyMatch stops at the first key that
        // decrypts. An empty set of secrets gives false, and so NOT_DECRYPTABLE_JWT. Any failure
        // of the lookup promise is mapped to the same violation, so the promise never fails.
        return secretsProvider.getNamedOrValidSecrets(purpose, jwe.getHeader().getKeyId())
                              .then(secrets -> secrets.anyMatch(canDecrypt(jwe)))
                              .then(decrypted -> decrypted ? Result.success() : Result.failure(Violation.NOT_DECRYPTABLE_JWT))
                              .thenCatch(unused -> Result.failure(Violation.NOT_DECRYPTABLE_JWT));
    }

    /**
     * Function used to evaluate if a given {@link DataDecryptionKey} is able to decrypt the target JWE.
     *
     * @param jwe the JWE subject of the evaluation
     * @return a predicate to evaluate if a given decryption key is able to decrypt the JWE or not
     */
    private static Predicate<DataDecryptionKey> canDecrypt(EncryptedJwt jwe) {
        // The raw key is only reachable inside reveal's callback.
        return secret -> secret.reveal(key -> {
            try {
                // A JweException only means this key does not fit, so the next candidate is tried.
                jwe.decrypt(key);
                return true;
            } catch (JweException je) {
                return false;
            }
        });
    }
}
