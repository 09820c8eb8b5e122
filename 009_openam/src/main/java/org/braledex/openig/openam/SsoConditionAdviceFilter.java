/*
 * Answers conditional policy advices in one of two ways. customAdvicesResponse returns a 401 with
 * an SSOADVICE WWW-Authenticate challenge when the request's configured header asks for "header".
 * doRedirect otherwise sends a 307 redirect to the AM login endpoint. Both paths take the login
 * endpoint from an SsoTokenContext in the context chain when one has an endpoint, and fall back to
 * the AmService base URI otherwise. The challenge carries the advices as base64-encoded JSON,
 * while the redirect carries them as XML in the query.
 */
package org.braledex.openig.openam;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.Handler;
import org.braledex.http.header.LocationHeader;
import org.braledex.http.header.WwwAuthenticateHeader;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.util.Uris;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.tools.am.AmService;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A condition advice filter that converts the incoming request conditional advice to SSOADVICE to be passed to the client.
 */
class SsoConditionAdviceFilter extends AbstractConditionAdviceFilter {

    /**
     * Default name of the request header that customAdvicesResponse reads to choose the 401
     * challenge over a redirect.
     */
    static final String DEFAULT_AUTHENTICATE_RESPONSE_REQUEST_HEADER_NAME =
            "X-Authenticate-Response";
    private static final String PARAM_ADVICES = "advices";
    private static final String PARAM_AM_URI = "am_uri";
    /**
     * Header value that selects the challenge; it is compared ignoring case, so "HEADER" matches
     * too.
     */
    private static final String UNAUTHORIZED_ADVICES_RESPONSE_HEADER_VALUE = "header";

    private static final String SCHEME_SSOADVICE = "SSOADVICE";
    private final String authenticateResponseRequestHeaderName;

    SsoConditionAdviceFilter(final AmService amService,
                             final String authenticateResponseRequestHeaderName,
                             final boolean useLegacyAdviceEncoding) {
        super(amService, useLegacyAdviceEncoding);
        this.authenticateResponseRequestHeaderName = Objects.requireNonNull(authenticateResponseRequestHeaderName);
    }

    /**
     * Returns an Unauthorized Response with a custom SSOADVICE header when the request asks for it.
     * @param context The response context.
     * @param request The intercepted request.
     * @param advices The advices obtained on request evaluation.
     * @return An Unauthorized Response with custom SSOADVICE header, or empty if the request did not ask for it.
     */
    @Override
    protected Optional<Response> customAdvicesResponse(Context context, Request request, List<Advice> advices) {
        // If the header is absent and the lookup yields null, equalsIgnoreCase returns false and
        // the result is empty.
        if (UNAUTHORIZED_ADVICES_RESPONSE_HEADER_VALUE.equalsIgnoreCase(
                request.getHeaders().getFirst(authenticateResponseRequestHeaderName))) {
            return Optional.of(unauthorizedAdviceResponse(context, advices));
        }
        return Optional.empty();
    }

    @Override
    protected Promise<Response, NeverThrowsException> doRedirect(Context context,
                                                                 Request request,
                                                                 Handler next,
                                                                 List<Advice> advices,
                                                                 URI originalUri) {
        // A 307 response tells the client to repeat the request with the same method and body at
        // the Location URI.
        Response response = ResponseUtils.newEmptyResponse(Status.TEMPORARY_REDIRECT);
        try {
            response.getHeaders().put(new LocationHeader(buildRedirectUri(context, advices, originalUri)));
        } catch (URISyntaxException e) {
            // A login endpoint that is not a valid URI gives a failed response promise instead of
            // a thrown exception.
            return ResponseUtils.newIllegalStateExceptionPromise(e);
        }
        return Response.newResponsePromise(response);
    }

    private Response unauthorizedAdviceResponse(Context context, List<Advice> advices) {
        try {
            Response response = new Response(Status.UNAUTHORIZED);
            response.addHeaders(new Header[]{ssoAdviceHeader(context, advices)});
            return response;
        } catch (JsonProcessingException | URISyntaxException e) {
            // Checked JSON or URI errors are rethrown unchecked, so they propagate out of
            // customAdvicesResponse to its caller.
            throw new IllegalStateException(e);
        }
    }

    private WwwAuthenticateHeader ssoAdviceHeader(Context context, List<Advice> advices)
            throws JsonProcessingException, URISyntaxException {
        final WwwAuthenticateHeader authenticateHeader = new WwwAuthenticateHeader();
        // Map.of rejects null values, so both the endpoint string and the encoded advices must be
        // non-null here.
        final Map<String, String> parameters = Map.of(PARAM_AM_URI, loginEndpoint(context).toASCIIString(),
                PARAM_ADVICES, AdviceFormatter.toBase64EncodedJson(advices));

        // Builds a single challenge with scheme SSOADVICE, the AmService realm name, and the
        // am_uri and advices parameters.
        authenticateHeader.addChallenge(SCHEME_SSOADVICE, amService.getRealm().getName(), parameters);
        return authenticateHeader;
    }

    private String buildRedirectUri(Context context,
                                    List<Advice> advices,
                                    URI originalUri) throws URISyntaxException {
        final URI redirectUri = loginEndpoint(context);
        // A holder is used because the lambda below cannot reassign a local; it starts as the
        // unmodified original URI.
        final AtomicReference<URI> uriReference = new AtomicReference<>(originalUri);
        final Form query = new Form();

        // Only the first TransactionConditionAdvice counts, and only its first value; get(0)
        // throws if that advice has no values.
        final Optional<String> transactionId = advices.stream()
                .filter(advice -> "TransactionConditionAdvice".equals(advice.type))
                .map(advice -> advice.values.get(0))
                .findFirst();

        transactionId.ifPresent(txId -> {
            final Form gotoQuery = new Form();
            gotoQuery.putSingle("_txid", txId);
            // The goto target becomes the original URI with _txid=<transaction id> appended to its
            // query.
            uriReference.set(Uris.appendQuery(originalUri, gotoQuery));
        });

        // The login page receives the return address, the realm, and the advices as a
        // composite_advice authentication index.
        query.add("goto", uriReference.get().toASCIIString());
        query.add("realm", amService.getRealm().getName());
        query.add("authIndexType", "composite_advice");
        // The advices are rendered as XML using the inherited formatEncoder, which selects legacy
        // or current encoding.
        query.add("authIndexValue", AdviceFormatter.toXml(advices, formatEncoder));
        return Uris.withQuery(redirectUri, query).toASCIIString();
    }

    private URI loginEndpoint(Context context) throws URISyntaxException {
        // The endpoint string is parsed with new URI, and rethrowFunction lets URISyntaxException
        // escape the lambda. A missing SsoTokenContext, or a null endpoint that empties the
        // Optional, falls back to the AmService base URI.
        return context.as(SsoTokenContext.class)
                .map(SsoTokenContext::getLoginEndpoint)
                .map(LambdaExceptionUtils.rethrowFunction(loginEndpoint -> new URI(loginEndpoint)))
                .orElseGet(amService::getBaseUri);
    }
}
