package org.braledex.openig.tools.jwt.validation;

import java.util.Objects;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Constraint that will check whether the input {@link Jwt} is an {@link EncryptedJwt} that can be decrypted using the
 * given {@link SecretsProvider} for the given {@link Purpose}.
 * In case the given {@link Jwt} is not an {@link EncryptedJwt}, then a violation is raised.
 * If the input {@link EncryptedJwt} has been decrypted, then the constraint is fulfilled.
 * In case of error in decryption, then the constraint will raise a {@link Violation#NOT_DECRYPTABLE_JWT} violation.
 */
public class JweDecryptionConstraint implements JwtConstraint {

    private final SecretsProvider secretsProvider;
    private final Purpose<DataDecryptionKey> purpose;

    /**
     * Builds a new {@link JweDecryptionConstraint}.
     * @param secretsProvider the {@link SecretsProvider} that will shop the keys
     * @param purpose         the purpose used to locate the right decryption key from the {@link SecretsProvider}
     */
    public JweDecryptionConstraint(SecretsProvider secretsProvider, Purpose<DataDecryptionKey> purpose) {
        // Both are required at construction, so a missing provider or purpose fails when the
        // constraint is built, not when a JWT is checked.
        this.secretsProvider = Objects.requireNonNull(secretsProvider);
        this.purpose = Objects.requireNonNull(purpose);
    }

    @Override
    public Promise<Result, NeverThrowsException> apply(ValidatorConstraintContext constraintContext) {
        Jwt jwt = constraintContext.getJwt();
        if (jwt instanceof EncryptedJwt) {
            EncryptedJwt jwe = (EncryptedJwt) jwt;
            // The decrypted payload is discarded, since only success matters. Any decryption
            // failure becomes NOT_DECRYPTABLE_JWT, so the returned promise never fails.
            return jwe.decrypt(secretsProvider, purpose)
                      .then(decrypted -> Result.success())
                      .thenCatch(unused -> Result.failure(Violation.NOT_DECRYPTABLE_JWT));
        } else {
            // A JWT that is not encrypted gets a violation distinct from one that is encrypted but
            // cannot be decrypted.
            return Result.failure(Violation.NOT_ENCRYPTED_JWT).asPromise();
        }
    }
}
