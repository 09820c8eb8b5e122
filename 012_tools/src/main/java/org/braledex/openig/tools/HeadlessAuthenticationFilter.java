package org.braledex.openig.tools;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.http.protocol.Status;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.authentication.chf.AsyncRefreshableSupplier;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Closeables;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that obtains an SSO token from the token supplier and inserts its value into a request header before
 * calling the next handler. If the response is unauthorized, the token is refreshed and the request is sent again.
 */
public class HeadlessAuthenticationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(HeadlessAuthenticationFilter.class);

    private final String headerName;
    private final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenSupplier;

    /**
     * Creates a new headless authentication filter with the provided AM service.
     *
     * @param amService The AM service to use to obtain SSO tokens.
     */
    @VisibleForTesting
    HeadlessAuthenticationFilter(AmService amService) {
        // Uses the AM cookie name as the header that carries the token.
        this(amService.getCookieName(), amService.getTokenProvider());
    }

    /**
     * Constructs a new headless authentication filter using the given parameters.
     *
     * @param headerName
     *         The name of the header to inject SSO token values into.
     * @param tokenSupplier
     *         The supplier to use to supply SSO tokens.
     */
    public HeadlessAuthenticationFilter(final String headerName,
                                        final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenSupplier) {
        this.headerName = Reject.checkNotNull(headerName);
        this.tokenSupplier = Reject.checkNotNull(tokenSupplier);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {

        // The request copy filter passes a copy downstream, so the original request can be sent a
        // second time on retry.
        final Handler wrappedNext = Handlers.chainOf(next, Filters.requestCopyFilter());

        // put replaces any earlier value, so on retry the refreshed token overwrites the rejected
        // one.
        final AsyncFunction<SsoToken, Response, NeverThrowsException> executeRequestWithToken = token -> {
            request.getHeaders().put(headerName, token.getValue());
            return wrappedNext.handle(context, request);
        };

        final AsyncFunction<Response, Response, NeverThrowsException> checkResponse = response -> {
            // An unauthorized response suggests the token is no longer valid: refresh it and retry
            if (response.getStatus().equals(Status.UNAUTHORIZED)) {
                // The rejected response is closed before retrying so its resources are released;
                // it is never returned.
                Closeables.closeSilently(response);
                // Only one retry: checkResponse is applied to the first attempt only, so a second
                // 401 is returned to the caller as is.
                return tokenSupplier.refresh(context)
                                    .thenAsync(executeRequestWithToken,
                                               this::internalServerError);
            }

            return Response.newResponsePromise(response);
        };

        // A failure to get or refresh a token yields a 500 response, never a failed promise.
        return tokenSupplier.get(context)
                            .thenAsync(executeRequestWithToken, this::internalServerError)
                            .thenAsync(checkResponse);
    }

    /**
     * Converts a token failure into a 500 response carrying the exception.
     */
    private Promise<Response, NeverThrowsException> internalServerError(final AuthenticationException e) {
        logger.error("Unable to retrieve SSO Token", e);
        return Response.newResponsePromise(Responses.newInternalServerError(e));
    }
}
