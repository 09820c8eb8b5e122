/*
 * Validates a JWT that is both signed and encrypted by running two supplied constraints in the
 * order the token's nesting requires. For an encrypted-then-signed token, the outer signature is
 * checked first and the inner encrypted JWT is then given to the decryption constraint. For a
 * signed-then-encrypted token, decryption runs first and the inner signed JWT is then checked. The
 * second constraint runs only if the first succeeded, and any other token type fails at once.
 */
package org.braledex.openig.tools.jwt.validation;

import java.util.Objects;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Checks signature and decryption of a given JWT.
 * <p>
 * Depending on the order in which the Jwt is build.
 * The signature will be checked either before or after the decryption.
 */
class JwtSignedAndEncryptedConstraint implements JwtConstraint {

    private final JwtConstraint signatureConstraint;
    private final JwtConstraint encryptionConstraint;

    /**
     * Builds a new JwtSignedAndEncryptedConstraint.
     * @param signatureConstraint   the {@link JwtConstraint} that will be tested against the signature
     * @param encryptionConstraint  the {@link JwtConstraint} that will be tested against the encryption
     */
    JwtSignedAndEncryptedConstraint(JwtConstraint signatureConstraint, JwtConstraint encryptionConstraint) {
        // A null constraint fails here with a NullPointerException rather than later, during
        // validation.
        this.signatureConstraint = Objects.requireNonNull(signatureConstraint);
        this.encryptionConstraint = Objects.requireNonNull(encryptionConstraint);
    }

    @Override
    public Promise<Result, NeverThrowsException> apply(ValidatorConstraintContext constraintContext) {
        Jwt jwt = constraintContext.getJwt();
        if (jwt instanceof EncryptedThenSignedJwt) {
            return signatureConstraint.apply(constraintContext)
                                      .thenAsync(result -> {
                                          // A failed signature check short-circuits, so decryption
                                          // is never attempted and that failure is returned
                                          // unchanged.
                                          if (result.isFailure()) {
                                              return result.asPromise();
                                          }

                                          EncryptedThenSignedJwt encryptedThenSignedJwt = (EncryptedThenSignedJwt) jwt;
                                          EncryptedJwt encryptedJwt = encryptedThenSignedJwt.getEncryptedJwt();
                                          // The decryption constraint is given a context built
                                          // from the original one and the inner encrypted JWT, so
                                          // it checks the nested token rather than the outer
                                          // signed wrapper.
                                          return encryptionConstraint.apply(new ValidatorConstraintContext(
                                                  constraintContext, encryptedJwt));
                                      });
        } else if (jwt instanceof SignedThenEncryptedJwt) {
            return encryptionConstraint.apply(constraintContext)
                                       .thenAsync(result -> {
                                           // A failed decryption short-circuits, so the signature
                                           // is never checked.
                                           if (result.isFailure()) {
                                               return result.asPromise();
                                           }

                                           SignedThenEncryptedJwt signedThenEncryptedJwt = (SignedThenEncryptedJwt) jwt;
                                           SignedJwt signedJwt = signedThenEncryptedJwt.getSignedJwt();
                                           return signatureConstraint.apply(new ValidatorConstraintContext(
                                                   constraintContext, signedJwt));
                                       });
        } else {
            // Reached for any JWT that is neither of the two nested types, and neither constraint
            // is applied.
            return Result.failure(Violation.NOT_ENCRYPTED_NOR_SIGNED_JWT).asPromise();
        }
    }
}
