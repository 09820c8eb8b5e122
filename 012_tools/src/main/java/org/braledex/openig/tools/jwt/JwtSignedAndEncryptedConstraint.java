package org.braledex.openig.tools.jwt;

import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * JWT constraint gluing two constraints together, one constraint for encryption and one for signature verification.
 */
class JwtSignedAndEncryptedConstraint implements JwtConstraint {

    private final JwtConstraint signatureConstraint;
    private final JwtConstraint encryptionConstraint;

    /**
     * Builds a constraint integrating two constraint handling both encryption and signature verification.
     *
     * @param signatureConstraint the signature verification constraint (subject of evaluation, should not be null)
     * @param encryptionConstraint the encryption verification constraint (subject of evaluation, should not be null)
     */
    JwtSignedAndEncryptedConstraint(JwtConstraint signatureConstraint, JwtConstraint encryptionConstraint) {
        // Both constraints are required, because apply dereferences each without checks.
        this.signatureConstraint = Reject.checkNotNull(signatureConstraint);
        this.encryptionConstraint = Reject.checkNotNull(encryptionConstraint);
    }

    /**
     * Apply the signature and decryption constraints on the given JWT (Composite pattern).
     * <p>
     * Note: can only handle {@link EncryptedThenSignedJwt} and {@link SignedThenEncryptedJwt} JWT subtypes.
     * <p>
     * Note: the constraints are applied sequentially, the second one being applied on the nested JWT only if the
     * first one succeeded; otherwise the failure of the first one is returned.
     *
     * @param constraintContext the underlying validator's context
     * @param jwt the JWT subject of the evaluation
     * @return a promise of a result, depending if the JWT object could be decrypted and verified or not
     */
    @Override
    public Promise<Result, NeverThrowsException> apply(ValidatorContraintContext constraintContext, Jwt jwt) {
        // The outer layer is checked first. An encrypted-then-signed JWT is a signature wrapped
        // around a JWE, so the signature is verified on the outer token and the decryption
        // constraint runs on the nested JWE.
        if (jwt instanceof EncryptedThenSignedJwt) {
            return signatureConstraint.apply(constraintContext, jwt)
                                      .thenAsync(verdict -> {
                                          // This short-circuits. When the first constraint fails,
                                          // the second never runs and only the first violation is
                                          // reported.
                                          if (verdict.isFailure()) {
                                              return verdict.asPromise();
                                          }
                                          return encryptionConstraint.apply(constraintContext,
                                                                            ((EncryptedThenSignedJwt) jwt).getEncryptedJwt());
                                      });
        } else if (jwt instanceof SignedThenEncryptedJwt) {
            // For signed-then-encrypted tokens the outer layer is encryption, so decryption is
            // checked on the outer token. The nested signed JWT is only read after that succeeds.
            return encryptionConstraint.apply(constraintContext, jwt)
                                       .thenAsync(verdict -> {
                                           if (verdict.isFailure()) {
                                               return verdict.asPromise();
                                           }
                                           return signatureConstraint.apply(constraintContext,
                                                                            ((SignedThenEncryptedJwt) jwt).getSignedJwt());
                                       });
        }

        // Any other JWT type fails here, including a JWT that is only signed or only encrypted.
        return Result.failure(Violation.NOT_ENCRYPTED_NOR_SIGNED_JWT).asPromise();
    }
}
