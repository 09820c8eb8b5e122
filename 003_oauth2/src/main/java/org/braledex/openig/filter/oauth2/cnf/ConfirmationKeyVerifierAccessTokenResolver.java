/*
 * Wraps another AccessTokenResolver and, after it resolves a token, enforces any
 * proof-of-possession keys listed in the token's cnf member. Each member of cnf is dispatched by
 * its name to a matching ConfirmationKeyVerifier, or to ConfirmationKeyVerifier.UNKNOWN. All
 * verifications run together, and the token is returned only if none fails; otherwise resolution
 * fails with an AccessTokenException listing every failure description. Tokens without cnf pass
 * through unchanged. The Heaplet registers a single verifier for x5t#S256 that combines the
 * attribute-based and ClientContext-based thumbprint checks.
 */
package org.braledex.openig.filter.oauth2.cnf;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.braledex.http.oauth2.AccessTokenException;
import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.Supplier;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify that the proof of possession key in the {@code access_token}, identified by the field {@code cnf} in the
 * {@link AccessTokenInfo#asJsonValue()} match the information found in the current context. It currently supports given
 * algorithm:
 * <dl>
 *     <dt>x5t#S256</dt>
 *     <dd>Thumbprint of a X509 certificate, the thumbprint is added in the
 *     {@link org.braledex.services.context.AttributesContext}</dd>
 * </dl>
 */
public class ConfirmationKeyVerifierAccessTokenResolver implements AccessTokenResolver {

    private static final Logger logger =
            LoggerFactory.getLogger(ConfirmationKeyVerifierAccessTokenResolver.class);

    private final AccessTokenResolver delegate;
    private final Map<String, ConfirmationKeyVerifier> verifiers;

    ConfirmationKeyVerifierAccessTokenResolver(AccessTokenResolver delegate,
                                               Map<String, ConfirmationKeyVerifier> verifiers) {
        this.delegate = Objects.requireNonNull(delegate);
        // The map is copied, so later changes to the caller's map do not alter which verifiers are
        // used.
        this.verifiers = new HashMap<>(Objects.requireNonNull(verifiers));
    }

    /**
     * Supplies the exception branch for a then on a promise that cannot fail; reaching it would
     * mean the NeverThrowsException contract was broken.
     */
    private static <V, E extends Exception> Function<NeverThrowsException, V, E> neverThrown() {
        return e -> {
            throw new IllegalStateException("NeverThrowsException cannot be thrown");
        };
    }

    @Override
    public Promise<AccessTokenInfo, AccessTokenException> resolve(Context context,
                                                                  Supplier<Request, IOException> request,
                                                                  String token) {
        return delegate.resolve(context, request, token)
                       .thenAsync(tokenInfo -> {
                           JsonValue cnf = tokenInfo.asJsonValue().get("cnf");
                           // A missing cnf member is not an error: the delegate's result is
                           // returned as is.
                           if (cnf.isNull()) {
                               logger.debug("Presented token has no confirmation key");
                               return Promises.newResultPromise(tokenInfo);
                           }

                           // The verifier is looked up by the member name taken from the pointer's
                           // leaf. For cnf {"x5t#S256": "abc", "other": "x"}, the second member
                           // gets UNKNOWN, which fails with "other verification method is
                           // unknown".
                           List<Promise<Result, NeverThrowsException>> promises = cnf.stream()
                                   .map(key -> verifiers.getOrDefault(key.getPointer().leaf(),
                                                                      ConfirmationKeyVerifier.UNKNOWN)
                                                        .verify(context, tokenInfo, key))
                                   .collect(Collectors.toList());

                           // Every verification is awaited before deciding, so all failure
                           // descriptions are reported together rather than only the first.
                           return Promises.when(promises).then(results -> results.stream()
                                                                              .filter(Result::isFailure)
                                                                              .map(Result::getDescription)
                                                                              .collect(Collectors.toList()))
                                                     .then(failures -> {
                                     if (!failures.isEmpty()) {
                                         // Continuing the example, a mismatch on x5t#S256 plus the
                                         // unknown member gives one message that joins both
                                         // descriptions with ", " after "Confirmation key
                                         // validation failed: ".
                                         throw new AccessTokenException("Confirmation key validation failed: " +
                                                                        String.join(", ", failures));
                                     }
                                     return tokenInfo;
                                 }, neverThrown());
                       });
    }

    /**
     * Creates and initializes a {@code cnf} verifier AccessTokenResolver in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            AccessTokenResolver delegate = config.get("delegate")
                                                 .as(JsonValues.requiredHeapObject(heap, AccessTokenResolver.class));

            ConfirmationKeyVerifier attributeContextVerifier = new Sha256AttributeCertificateThumbprintVerifier();
            // The algorithm name matches the S256 in the x5t#S256 key this verifier is registered
            // under.
            ConfirmationKeyVerifier tlsVerifier = new ClientContextCertificateThumbprintVerifier("SHA-256");

            // FallbackVerifier runs its second argument first, here the ClientContext check. Only
            // when that fails does it consult the first, the attribute check fed by
            // CertificateThumbprintFilter.
            Map<String, ConfirmationKeyVerifier> verifiers = Collections.singletonMap("x5t#S256",
                                                                                      new FallbackVerifier(
                                                                                              attributeContextVerifier,
                                                                                              tlsVerifier));

            return new ConfirmationKeyVerifierAccessTokenResolver(delegate, verifiers);
        }
    }
}
