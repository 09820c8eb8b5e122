/*
 * Computes a SHA-256 thumbprint of a client certificate and exposes it to downstream handlers
 * through the request's attributes. filter evaluates the configured certificate expression
 * asynchronously against the context and request. doFilter then does one of two things. When no
 * certificate results or hashing fails, it hands the request to the failure handler. Otherwise it
 * stores the base64url thumbprint under CERTIFICATE_THUMBPRINT_ATTRIBUTE, calls the next handler,
 * and removes the attribute once that handler's promise completes. The Heaplet builds the filter
 * from a required certificate expression and an optional failure handler that defaults to a
 * forbidden response.
 */
package org.braledex.openig.filter.oauth2.cnf;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Map;
import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.handler.Handlers;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.util.encode.Base64url;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the thumbprint of a certificate and stores it in the attributes of the context.
 */
public class CertificateThumbprintFilter implements Filter {

    /**
     * Name of the attribute used for the calculated certificate thumbprint.
     */
    public static final String CERTIFICATE_THUMBPRINT_ATTRIBUTE = "_ig_client_certificate_thumbprint__";

    private static final Logger logger = LoggerFactory.getLogger(CertificateThumbprintFilter.class);
    /**
     * Evaluated once per request; a null result is treated as a missing certificate.
     */
    private final Expression<Certificate> certificateExpression;
    private final Handler failureHandler;

    /**
     * Creates a filter that calculates the thumbprint of a client's certificate.
     *
     * @param certExpr       Expression of {@link Certificate} to search for.
     * @param failureHandler Handler to invoke if the certificate cannot be obtained by evaluating
     *                       {@code certExpr}.
     */
    public CertificateThumbprintFilter(Expression<Certificate> certExpr, Handler failureHandler) {
        // Both arguments are checked here, so a missing expression or handler fails at
        // construction rather than on the first request.
        this.certificateExpression = Objects.requireNonNull(certExpr);
        this.failureHandler = Objects.requireNonNull(failureHandler);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return certificateExpression.evalAsync(Bindings.bindings(context, request))
                .thenAsync(certificate -> doFilter(context, request, next, certificate));
    }

    private Promise<Response, NeverThrowsException> doFilter(Context context, Request request, Handler next,
            Certificate certificate) {
        // A null certificate, for instance when the expression finds nothing, goes straight to the
        // failure handler, and next is never called.
        if (certificate == null) {
            logger.error("Failed to obtain certificate by evaluating {}", certificateExpression);
            return failureHandler.handle(context, request);
        }

        final byte[] shaBytes;
        try {
            // A new digest is obtained for every request, so no MessageDigest state is shared
            // between concurrent requests.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            shaBytes = digest.digest(certificate.getEncoded());
        } catch (CertificateEncodingException | NoSuchAlgorithmException | NullPointerException e) {
            logger.error("Caught exception while processing certificate", e);
            return failureHandler.handle(context, request);
        }

        String thumbprint = Base64url.encode(shaBytes);
        AttributesContext attributesContext = context.asContext(AttributesContext.class);
        Map<String, Object> attributes = attributesContext.getAttributes();
        // The attribute is set only for the duration of the downstream call; thenAlways removes it
        // on success or failure, so the thumbprint does not outlive this request's handling.
        attributes.put(CERTIFICATE_THUMBPRINT_ATTRIBUTE, thumbprint);
        return next.handle(context, request)
                   .thenAlways(() -> attributes.remove(CERTIFICATE_THUMBPRINT_ATTRIBUTE));
    }

    /**
     * Creates and initializes a certificate thumbprint filter in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            Expression<Certificate> certificateExpression = config.get("certificate")
                                                                           .required()
                                                                           .as(expression(Certificate.class));
            // When failureHandler is absent, the optional lookup yields null and the filter falls
            // back to a forbidden response.
            Handler failureHandler = config.get("failureHandler")
                                                 .as(JsonValues.optionalHeapObject(heap, Handler.class));
            if (failureHandler == null) {
                failureHandler = Handlers.FORBIDDEN;
            }

            return new CertificateThumbprintFilter(certificateExpression, failureHandler);
        }
    }
}
