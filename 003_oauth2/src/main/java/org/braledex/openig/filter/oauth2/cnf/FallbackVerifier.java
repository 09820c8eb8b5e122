package org.braledex.openig.filter.oauth2.cnf;

import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Verifier that first tries the deprecated verifier (such as the {@link ClientContextCertificateThumbprintVerifier}
 * checking the certificate thumbprint in the {@link org.braledex.services.context.ClientContext}) and, if it fails,
 * falls back to the trusted verifier (such as the one checking the {@link CertificateThumbprintFilter} thumbprint in
 * the {@link org.braledex.services.context.AttributesContext}).
 */
final class FallbackVerifier implements ConfirmationKeyVerifier {

    private final ConfirmationKeyVerifier trusted;
    private final ConfirmationKeyVerifier deprecated;

    FallbackVerifier(ConfirmationKeyVerifier trusted, ConfirmationKeyVerifier deprecated) {
        this.trusted = trusted;
        this.deprecated = deprecated;
    }

    @Override
    public Promise<Result, NeverThrowsException> verify(Context context, AccessTokenInfo tokenInfo, JsonValue cnfKey) {
        // The deprecated verifier runs first, and its success is final. On its failure the trusted
        // verifier decides, so when both fail, only the trusted verifier's description is
        // reported.
        return deprecated.verify(context, tokenInfo, cnfKey)
                         .thenAsync(result -> {
                             if (result.isFailure()) {
                                 return trusted.verify(context, tokenInfo, cnfKey);
                             }
                             return result.asPromise();
                         });
    }
}
