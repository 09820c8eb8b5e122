/*
 * Checks a cnf thumbprint against the client certificates held in the ClientContext. verify hashes
 * the first certificate with the configured algorithm using thumbprint, encodes the digest as
 * base64url and compares it to the cnf value. The outcome is either a success or a single shared
 * failure result.
 */
package org.braledex.openig.filter.oauth2.cnf;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.json.JsonValue;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.encode.Base64url;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Verifies properly configured thumbprint, from the {@link ClientContext} by comparing it with
 * {@link AccessTokenInfo}'s {@code cnf} value.
 */
public class ClientContextCertificateThumbprintVerifier implements ConfirmationKeyVerifier {

    private static final Result CERTIFICATE_THUMBPRINT_DOES_NOT_MATCH = Result.failure(
            "Presented connection's certificate thumbprint does not match the one bound to the access_token (or no"
                    + " certificate presented)");
    private final String algorithm;

    /**
     * Creates a new certificate verifier with the given algorithm.
     * @param algorithm The algorithm to use to generate the thumbprint.
     */
    public ClientContextCertificateThumbprintVerifier(String algorithm) {
        // Used as a MessageDigest algorithm name, such as SHA-256; an unsupported name surfaces
        // only when verify runs.
        this.algorithm = algorithm;
    }

    @Override
    public Promise<Result, NeverThrowsException> verify(Context context, AccessTokenInfo tokenInfo, JsonValue cnfKey) {
        try {
            String thumbprint = cnfKey.asString();
            // Only the first certificate is compared; an empty certificate list, or a thumbprint
            // that differs, ends in the shared mismatch failure.
            return context.asContext(ClientContext.class)
                          .getCertificates()
                          .stream()
                          .findFirst()
                          .map(LambdaExceptionUtils.rethrowFunction(this::thumbprint))
                          .filter(thumbprint::equals)
                          .map(t -> Result.success())
                          .orElse(CERTIFICATE_THUMBPRINT_DOES_NOT_MATCH)
                          .asPromise();
        } catch (GeneralSecurityException e) {
            // rethrowFunction lets the checked exceptions of thumbprint escape the stream, and
            // they are caught here and turned into a failed promise carrying a runtime exception
            // instead of a failure Result.
            return Promises.newRuntimeExceptionPromise(
                    new RuntimeException("Cannot read certificate or create thumbprint", e));
        }
    }

    private String thumbprint(Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(certificate.getEncoded());
        return Base64url.encode(md.digest());
    }
}
