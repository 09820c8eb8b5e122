// Stand-in for the outside HTTP library: factories of filters.
package org.braledex.http.filter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.UnaryOperator;

import org.braledex.http.Filter;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.session.SessionContext;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.util.Closeables;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Factories of filters. */
public final class Filters {

    private static final Logger logger = LoggerFactory.getLogger(Filters.class);

    private Filters() {
    }

    /**
     * Returns a filter that sends the request through the filters, in order, then to the next handler.
     *
     * @param filters the filters
     * @return the chain
     */
    public static Filter chainOf(final Filter... filters) {
        return chainOf(Arrays.asList(filters));
    }

    /**
     * Returns a filter that sends the request through the filters, in order, then to the next handler.
     *
     * @param filters the filters
     * @return the chain
     */
    public static Filter chainOf(final List<? extends Filter> filters) {
        final List<Filter> copy = List.copyOf(filters);
        return (context, request, next) -> Handlers.chainOf(next, copy).handle(context, request);
    }

    /**
     * Returns a filter that gives each request its session: it loads the session with the manager, hands the
     * request on under a {@link SessionContext}, then saves the session into the response. A failure to save
     * gives a 500 response.
     *
     * @param sessionManager the session manager
     * @return the filter
     */
    public static Filter newAsyncSessionFilter(final AsyncSessionManager sessionManager) {
        return (context, request, next) -> sessionManager.loadAsync(request).thenAsync(session -> {
            final SessionContext sessionContext = new SessionContext(context, session);
            return next.handle(sessionContext, request)
                    .thenAsync(response -> sessionManager.saveAsync(sessionContext.getSession(), response)
                            .then(saved -> response, e -> {
                                logger.error("Failed to save the session", e);
                                Closeables.closeSilently(response);
                                return Responses.newInternalServerError(e);
                            }));
        });
    }

    /**
     * Starts building a filter that rejects requests without the CSRF token of the named cookie.
     *
     * @param cookieName the name of the cookie the token is derived from (the session cookie)
     * @return the builder
     */
    public static CsrfFilter.Builder newCsrfFilter(final String cookieName) {
        return new CsrfFilter.Builder(cookieName);
    }

    /**
     * Returns a filter that hands a copy of the request to the next handler, so that the request itself stays
     * as it was (to send it again, for instance). The entity is read first, and the copy closed afterwards.
     *
     * @return the filter
     */
    public static Filter requestCopyFilter() {
        return (context, request, next) -> request.getEntity().getBytesAsync().thenAsync(bytes -> {
            final Request copy = new Request(request);
            return next.handle(context, copy).thenAlways(copy::close);
        }, e -> Promises.<Response, NeverThrowsException>newRuntimeExceptionPromise(
                new IllegalStateException("Cannot read the request entity", e)));
    }

    /**
     * Returns a filter that sets the HTTP Basic {@code Authorization} header of the request from the credentials,
     * looked up at each request. A failure to get them gives a 500 response.
     *
     * @param credentials the principal and its password
     * @return the filter
     */
    public static Filter newHttpBasicAuthenticationFilter(final CredentialPair<?> credentials) {
        return basicAuthFilter(credentials, UnaryOperator.identity());
    }

    /**
     * Returns a filter as {@link #newHttpBasicAuthenticationFilter(CredentialPair)} does, the principal and the
     * password being form URL-encoded first (as OAuth 2.0 client authentication needs).
     *
     * @param credentials the principal and its password
     * @return the filter
     */
    public static Filter newUrlEncodedHttpBasicAuthFilter(final CredentialPair<?> credentials) {
        return basicAuthFilter(credentials, value -> URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    private static Filter basicAuthFilter(final CredentialPair<?> credentials, final UnaryOperator<String> encoder) {
        return (context, request, next) -> credentials.getAsync().thenAsync(pair -> {
            final String userPass = encoder.apply(pair.principal()) + ":"
                    + pair.secret().revealAsUtf8(password -> encoder.apply(new String(password)));
            request.getHeaders().put("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
            return next.handle(context, request);
        }, e -> {
            logger.error("Cannot get the credentials of the HTTP Basic authentication", e);
            return Promises.newResultPromise(Responses.newInternalServerError(e));
        });
    }
}
