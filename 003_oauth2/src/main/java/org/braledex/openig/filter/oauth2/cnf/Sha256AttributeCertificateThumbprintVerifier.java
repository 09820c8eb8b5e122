/*
 * Accepts a cnf thumbprint when it equals the value that CertificateThumbprintFilter stored in the
 * context's attributes. verify reads the expected value from cnfKey, looks up the
 * AttributesContext and the stored attribute, and returns success only on an exact string match.
 */
package org.braledex.openig.filter.oauth2.cnf;

import java.util.Objects;

import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.json.JsonValue;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Checks that the SHA-256 Certificate thumbprint is available in the context's attributes and match the presented one.
 *
 * @see CertificateThumbprintFilter#CERTIFICATE_THUMBPRINT_ATTRIBUTE
 */
public class Sha256AttributeCertificateThumbprintVerifier implements ConfirmationKeyVerifier {

    @VisibleForTesting
    static final String CERTIFICATE_THUMBPRINT_DOES_NOT_MATCH_TEXT = "Certificate thumbprint found in attributes"
            + ".*** does not match the one bound to the access_token (or thumbprint in attributes is missing)";
    private static final Result CERTIFICATE_THUMBPRINT_DOES_NOT_MATCH = Result.failure(
            CERTIFICATE_THUMBPRINT_DOES_NOT_MATCH_TEXT);

    @Override
    public Promise<Result, NeverThrowsException> verify(Context context, AccessTokenInfo tokenInfo, JsonValue cnfKey) {
        // A null cnf value throws a NullPointerException here instead of yielding a failure
        // Result.
        final String thumbprint = Objects.requireNonNull(cnfKey.asString());
        // A missing AttributesContext, a missing attribute (mapped to null and so empty) or a
        // different value all lead to the same mismatch failure; the cast assumes the attribute,
        // when present, is a String.
        return context.as(AttributesContext.class)
                      .map(attributesContext -> (String) attributesContext.getAttributes()
                                                                          .get(CertificateThumbprintFilter
                                                                                  .CERTIFICATE_THUMBPRINT_ATTRIBUTE))
                      .filter(thumbprint::equals)
                      .map(ignore -> Result.success().asPromise())
                      .orElseGet(CERTIFICATE_THUMBPRINT_DOES_NOT_MATCH::asPromise);
    }
}
