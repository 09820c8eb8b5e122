/*
 * Adds an SSO token to each outgoing request as a header and retries once with a refreshed token
 * when the downstream handler answers 401 Unauthorized. The token comes from the shared
 * AsyncRefreshableSupplier: get supplies the current token, refresh a new one. The first response
 * passes through checkResponse, but the retry's response does not, so a request is sent downstream
 * at most twice. Failure to obtain a token on either attempt becomes an error response from
 * internalServerError.
 */
package org.braledex.openig.tools;

import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.authentication.chf.AsyncRefreshableSupplier;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Closeables;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadlessAuthenticationFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(HeadlessAuthenticationFilter.class);

    private final String headerName;
    private final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenSupplier;

    public HeadlessAuthenticationFilter(String headerName,
            AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenSupplier) {
        this.headerName = Objects.requireNonNull(headerName);
        this.tokenSupplier = Objects.requireNonNull(tokenSupplier);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // The request-copy filter is chained in front of next because the same Request object may
        // be handed downstream a second time on retry.
        Handler wrappedNext = Handlers.chainOf(next, Filters.requestCopyFilter());
        AsyncFunction<SsoToken, Response, NeverThrowsException> executeRequestWithToken = token -> {
            // Sets the header on the caller's Request itself, so on retry the refreshed token's
            // value replaces the first one before resending.
            request.getHeaders().put(headerName, token.getValue());
            return wrappedNext.handle(context, request);
        };
        AsyncFunction<Response, Response, NeverThrowsException> checkResponse = response -> {
            if (response.getStatus().equals(Status.UNAUTHORIZED)) {
                // The rejected response is closed before the retry, since only the retry's
                // response reaches the caller.
                Closeables.closeSilently(response);
                return tokenSupplier.refresh(context)
                                    .thenAsync(executeRequestWithToken,
                                               this::internalServerError);
            }
            return Response.newResponsePromise(response);
        };
        return tokenSupplier.get(context)
                            .thenAsync(executeRequestWithToken,
                                       this::internalServerError)
                            .thenAsync(checkResponse);
    }

    private Promise<Response, NeverThrowsException> internalServerError(final AuthenticationException e) {
        return ResponseUtils.newIllegalStateExceptionPromise("Unable to retrieve SSO Token", e);
    }
}
