/*
 * Sends each request with the current SSO token in a header. When a 200 OK response's JSON body
 * matches a detector predicate, it discards that response and resends once with a refreshed token.
 * Tokens come from the shared AsyncRefreshableSupplier: get for the first attempt, refresh for the
 * retry. filter chains executeRequestWithToken and then checkResponse, and the retry's own
 * response is not checked again, so a request goes downstream at most twice. Non-200 responses and
 * bodies that fail to parse as JSON are returned unchanged, while failure to obtain a token turns
 * into an error response.
 */
package org.braledex.openig.tools;

import java.util.Objects;
import java.util.function.Predicate;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.authentication.chf.AsyncRefreshableSupplier;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Closeables;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvalidCallerTokenDetectionFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(InvalidCallerTokenDetectionFilter.class);

    private final String headerName;
    private final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenSupplier;
    private final Predicate<JsonValue> detector;

    /**
     * Package-visible so tests can pass any detector; other callers go through
     * sessionInfoDetectionFilter. All three arguments must be non-null.
     */
    @VisibleForTesting
    InvalidCallerTokenDetectionFilter(String headerName,
                                      AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenSupplier,
                                      Predicate<JsonValue> detector) {
        this.headerName = Objects.requireNonNull(headerName);
        this.tokenSupplier = Objects.requireNonNull(tokenSupplier);
        this.detector = Objects.requireNonNull(detector);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // The request-copy filter is chained in front of next because checkResponse may send the
        // same Request object downstream again.
        Handler wrappedNext = Handlers.chainOf(next, Filters.requestCopyFilter());
        return tokenSupplier.get(context)
                            .thenAsync(executeRequestWithToken(context, request, wrappedNext),
                                       this::internalServerError)
                            .thenAsync(checkResponse(context, request, wrappedNext));
    }

    // Invokes the target with the current caller token
    private AsyncFunction<SsoToken, Response, NeverThrowsException> executeRequestWithToken(Context context,
                                                                                            Request request,
                                                                                            Handler next) {
        return token -> {
            // Writes into the caller's Request, so on retry the refreshed token replaces the first
            // one in the same header.
            request.getHeaders().put(headerName, token.getValue());
            return next.handle(context, request);
        };
    }

    // Inspects the response json to determine if it contains the expected content. Either
    // retries the request with a refreshed token or return the original response
    private AsyncFunction<Response, Response, NeverThrowsException> checkResponse(Context context,
                                                                                  Request request,
                                                                                  Handler next) {
        return response -> {
            // Only 200 OK bodies are inspected, so any other status, including 401, is passed back
            // without a retry.
            if (!Status.OK.equals(response.getStatus())) {
                return Promises.newResultPromise(response);
            }
            // The body is read as JSON and wrapped in a JsonValue so the detector can navigate it.
            return response.getEntity()
                           .getJsonAsync()
                           .then(JsonValue::new)
                           .thenAsync(json -> {
                                          if (detector.test(json)) {
                                              logger.debug("Retrying request with a refreshed token, "
                                                                   + "detector triggered on: {}", json);
                                              // The detected response is closed because the caller
                                              // receives the retry's response instead.
                                              Closeables.closeSilently(response);
                                              // A failed refresh goes to internalServerError, just
                                              // as a failed get does.
                                              return tokenSupplier.refresh(context)
                                                                  .thenAsync(executeRequestWithToken(context,
                                                                                                     request,
                                                                                                     next),
                                                                             this::internalServerError);
                                          }
                                          logger.trace("Response json was seen as valid: {}", json);
                                          return Promises.newResultPromise(response);
                                      },
                                      e -> {
                                          logger.debug("Issue parsing the response json, returning response as-is", e);
                                          return Promises.newResultPromise(response);
                                      });
        };
    }

    /**
     * The detector fires when properties/sun.am.UniversalIdentifier reads as null in the body. For
     * example, {"properties":{"sun.am.UniversalIdentifier":"x"}} is accepted and returned, while
     * {"properties":{"sun.am.UniversalIdentifier":null}} triggers a refresh and one resend.
     */
    public static InvalidCallerTokenDetectionFilter sessionInfoDetectionFilter(String headerName,
                                                                               AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenSupplier) {
        return new InvalidCallerTokenDetectionFilter(headerName,
                                                     tokenSupplier,
                                                     node -> node.get("properties")
                                                                 .get("sun.am.UniversalIdentifier")
                                                                 .isNull());
    }

    /**
     * Accepts the supplier's AuthenticationException from both get and refresh, so the message
     * does not tell which attempt failed.
     */
    private Promise<Response, NeverThrowsException> internalServerError(final Exception e) {
        return ResponseUtils.newIllegalStateExceptionPromise("Unable to retrieve SSO Token", e);
    }
}
