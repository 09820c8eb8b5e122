// Stand-in for the outside HTTP library: factories of filters.
package org.braledex.http.filter;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.handler.Handlers;
import org.braledex.http.header.AuthorizationHeader;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.session.SessionContext;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.util.Closeables;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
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
     * Returns a filter that authenticates each request with HTTP Basic: it sets the {@code Authorization} header
     * from the principal and secret of the pair, read at each request.
     *
     * @param credentials the user name and password
     * @return the filter
     */
    public static Filter newHttpBasicAuthenticationFilter(final CredentialPair<?> credentials) {
        return basicAuthFilter(credentials, false);
    }

    /**
     * Returns a filter that authenticates each request with HTTP Basic, the user name and password being
     * URL-encoded (form encoding, as OAuth 2.0 asks of client credentials) before they are joined and encoded.
     *
     * @param credentials the user name and password
     * @return the filter
     */
    public static Filter newUrlEncodedHttpBasicAuthFilter(final CredentialPair<?> credentials) {
        return basicAuthFilter(credentials, true);
    }

    /**
     * Returns a filter that sets the {@code Authorization: Bearer} header of each request to the secret that the
     * reference gives at that time.
     *
     * @param token the reference to the bearer token
     * @return the filter
     */
    public static Filter newBearerTokenAuthFilter(final SecretReference<? extends GenericSecret> token) {
        return (context, request, next) -> token.getAsync().thenAsync(secret -> {
            request.getHeaders().put(new AuthorizationHeader("Bearer", secret.revealAsUtf8(String::new)));
            return next.handle(context, request);
        }, Filters::noCredentials);
    }

    private static Filter basicAuthFilter(final CredentialPair<?> credentials, final boolean urlEncoded) {
        return (context, request, next) -> credentials.getAsync().thenAsync(pair -> {
            String user = pair.principal();
            String password = pair.secret().revealAsUtf8(String::new);
            if (urlEncoded) {
                user = URLEncoder.encode(user, UTF_8);
                password = URLEncoder.encode(password, UTF_8);
            }
            final String encoded = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
            request.getHeaders().put(new AuthorizationHeader("Basic", encoded));
            return next.handle(context, request);
        }, Filters::noCredentials);
    }

    private static Promise<Response, NeverThrowsException> noCredentials(final NoSuchSecretException e) {
        logger.error("No credentials to authenticate the request", e);
        return Promises.newResultPromise(Responses.newInternalServerError(e));
    }
}
