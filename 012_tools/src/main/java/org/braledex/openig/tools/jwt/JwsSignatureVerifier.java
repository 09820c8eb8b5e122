package org.braledex.openig.tools.jwt;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.utils.JoseSecretConstraints;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Helper class to verify the received signature is valid for a given JWS token. */
public class JwsSignatureVerifier {

    private final SigningManager signingManager;
    private final Purpose<VerificationKey> verificationPurpose;

    /**
     * Creates a new JWS signature verifier instance depending on the given signing manager and the purpose of the
     * verification.
     *
     * @param signingManager the signing manager instance to use for building the verification handler
     * @param verificationPurpose the purpose of the key that will be used to verify the JWS
     */
    public JwsSignatureVerifier(SigningManager signingManager, Purpose<VerificationKey> verificationPurpose) {
        // Nulls are rejected here, so verify never checks them per token.
        this.signingManager = Reject.checkNotNull(signingManager);
        this.verificationPurpose = Reject.checkNotNull(verificationPurpose);
    }

    /**
     * Verify the given signed JWT extracting the value and the set of signatures and perform the verification.
     *
     * @param signedJwt the signed JWT to verify
     * @return a promise of a boolean value depending on the status of the verification: true if verified, false if not
     */
    Promise<Boolean, NeverThrowsException> verify(SignedJwt signedJwt) {
        JwsAlgorithm algorithm = signedJwt.getHeader().getAlgorithm();

        // The purpose is narrowed to keys allowed for the algorithm the token's own header
        // declares.
        Purpose<VerificationKey> constrainedPurpose =
                verificationPurpose.withConstraints(JoseSecretConstraints.allowedAlgorithm(algorithm));
        // The header key id is passed to the signing manager along with the narrowed purpose.
        String keyId = signedJwt.getHeader().getKeyId();

        // The handler is resolved asynchronously, and verify then yields true or false for this
        // token.
        return signingManager.newVerificationHandler(constrainedPurpose, keyId)
                             .then(signedJwt::verify);
    }
}
