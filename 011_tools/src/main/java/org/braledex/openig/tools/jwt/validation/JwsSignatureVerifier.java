package org.braledex.openig.tools.jwt.validation;

import java.util.Objects;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.utils.JoseSecretConstraints;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Performs verifications on a signed and encoded JWT, based on the input {@link SigningManager} and the
 * {@link VerificationKey}s associated to the {@link Purpose}.
 */
public class JwsSignatureVerifier {
    private final SigningManager signingManager;
    private final Purpose<VerificationKey> verificationPurpose;

    /**
     * Builds a JwsSignatureVerifier.
     *
     * @param signingManager       the signing manager
     * @param verificationPurpose the purpose used to select the right {@link VerificationKey}s
     */
    public JwsSignatureVerifier(SigningManager signingManager, Purpose<VerificationKey> verificationPurpose) {
        // Both dependencies are required, so a misconfigured verifier fails at construction.
        this.signingManager = Objects.requireNonNull(signingManager);
        this.verificationPurpose = Objects.requireNonNull(verificationPurpose);
    }

    /**
     * Verifies the given {@link SignedJwt} is verified.
     * <p>
     * The key used to perform the verification is guessed from its algorithm and kid.
     *
     * @param signedJwt the JWT
     * @return true is the signed part of the given {@link SignedJwt} has been verified, false otherwise.
     */
    Promise<Boolean, NeverThrowsException> verify(SignedJwt signedJwt) {
        JwsAlgorithm algorithm = signedJwt.getHeader().getAlgorithm();
        // Force algorithm to the provided one from the JWT instead of using the one defined by the VerificationKey
        Purpose<VerificationKey> constrainedPurpose =
                verificationPurpose.withConstraints(JoseSecretConstraints.allowedAlgorithm(algorithm));
        // The header key id is passed along with the algorithm-constrained purpose to select
        // candidate verification keys.
        String keyId = signedJwt.getHeader().getKeyId();
        // A bad signature is reported as false, not as a failed promise.
        return signingManager.newVerificationHandler(constrainedPurpose, keyId)
                             .then(signedJwt::verify);
    }
}
