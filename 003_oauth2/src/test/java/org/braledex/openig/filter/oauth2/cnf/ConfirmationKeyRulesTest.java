package org.braledex.openig.filter.oauth2.cnf;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;

import org.braledex.http.oauth2.AccessTokenException;
import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promises;
import org.junit.jupiter.api.Test;

/** The rules of proof-of-possession tokens: which {@code cnf} members are checked, and against what. */
class ConfirmationKeyRulesTest {

    private static final String THUMBPRINT = "0JRDva_CNDUD8Umcaa1-_NiCFpMIRrdE_CJ6y4WS-tM";

    @Test
    void tokenWithoutConfirmationKeyIsAccepted() throws Exception {
        assertEquals(Map.of(), resolve(json(object()), context(null)).getInfo());
    }

    @Test
    void thumbprintMustMatchTheOneTheFilterPutInTheAttributes() throws Exception {
        final JsonValue bound = json(object(field("cnf", object(field("x5t#S256", THUMBPRINT)))));

        assertEquals(bound.asMap(), resolve(bound, context(THUMBPRINT)).getInfo());
        assertEquals("Confirmation key validation failed: "
                             + Sha256AttributeCertificateThumbprintVerifier.CERTIFICATE_THUMBPRINT_DOES_NOT_MATCH_TEXT,
                     assertThrows(AccessTokenException.class, () -> resolve(bound, context("other"))).getMessage());
    }

    @Test
    void unknownConfirmationMethodIsRejected() {
        final JsonValue bound = json(object(field("cnf", object(field("jkt", "key thumbprint")))));

        assertEquals("Confirmation key validation failed: jkt verification method is unknown",
                     assertThrows(AccessTokenException.class, () -> resolve(bound, context(THUMBPRINT))).getMessage());
    }

    /** The contexts of a request without client certificate, with the thumbprint attribute if given. */
    private static Context context(final String thumbprint) {
        final AttributesContext attributes = new AttributesContext(
                ClientContext.buildExternalClientContext(new RootContext()).build());
        if (thumbprint != null) {
            attributes.getAttributes().put(CertificateThumbprintFilter.CERTIFICATE_THUMBPRINT_ATTRIBUTE, thumbprint);
        }
        return attributes;
    }

    private static AccessTokenInfo resolve(final JsonValue info, final Context context) throws Exception {
        final AccessTokenResolver delegate = (c, request, token) ->
                Promises.newResultPromise(new AccessTokenInfo(info, token, Set.of(), Long.MAX_VALUE));
        final ConfirmationKeyVerifier attributes = new Sha256AttributeCertificateThumbprintVerifier();
        final ConfirmationKeyVerifier tls = new ClientContextCertificateThumbprintVerifier("SHA-256");
        return new ConfirmationKeyVerifierAccessTokenResolver(delegate,
                                                              Map.of("x5t#S256", new FallbackVerifier(attributes, tls)))
                .resolve(context, Request::new, "t")
                .getOrThrow();
    }
}
