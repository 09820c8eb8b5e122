// Stand-in for the outside HTTP library (OAuth 2.0): the bearer token check of a resource server (RFC 6750).
package org.braledex.http.oauth2;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.WwwAuthenticateHeader;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a request through only with an {@code Authorization: Bearer} access token that the resolver accepts and that
 * holds the scopes the resource needs; the next handler then finds the token in an {@link OAuth2Context}.
 * Otherwise it answers as RFC 6750 says, with a {@code WWW-Authenticate: Bearer} challenge:
 * <ul>
 *     <li>401 without error code when the request has no bearer token;</li>
 *     <li>400 {@code invalid_request} when the request is malformed (several Authorization headers, empty
 *     token);</li>
 *     <li>401 {@code invalid_token} when the token cannot be resolved (unknown, expired, revoked...);</li>
 *     <li>403 {@code insufficient_scope} when the token lacks a scope the resource needs.</li>
 * </ul>
 */
public class ResourceServerFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ResourceServerFilter.class);
    private static final String BEARER = "Bearer";

    private final AccessTokenResolver resolver;
    private final ResourceAccess resourceAccess;
    private final String realm;

    /**
     * Creates the filter.
     *
     * @param resolver resolves the tokens
     * @param resourceAccess tells the scopes each request needs
     * @param realm the realm named in the challenges
     */
    public ResourceServerFilter(final AccessTokenResolver resolver, final ResourceAccess resourceAccess,
                                final String realm) {
        this.resolver = Objects.requireNonNull(resolver);
        this.resourceAccess = Objects.requireNonNull(resourceAccess);
        this.realm = realm;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {
        final List<String> authorizations = request.getHeaders().getAll("Authorization");
        if (authorizations.size() > 1) {
            return challenge(Status.BAD_REQUEST, "invalid_request", "Several Authorization headers", null);
        }
        final String authorization = authorizations.isEmpty() ? "" : authorizations.get(0).trim();
        final int space = authorization.indexOf(' ');
        final String scheme = space < 0 ? authorization : authorization.substring(0, space);
        if (!BEARER.equalsIgnoreCase(scheme)) {
            return challenge(Status.UNAUTHORIZED, null, null, null);
        }
        final String token = space < 0 ? "" : authorization.substring(space + 1).trim();
        if (token.isEmpty()) {
            return challenge(Status.BAD_REQUEST, "invalid_request", "The bearer token is empty", null);
        }
        return resolver.resolve(context, Request::new, token)
                       .thenAsync(info -> checkScopes(context, request, next, info),
                                  e -> {
                                      logger.debug("Access token rejected: {}", e.getMessage(), e);
                                      return challenge(Status.UNAUTHORIZED, "invalid_token",
                                                       "The access token is invalid or has expired", null);
                                  });
    }

    private Promise<Response, NeverThrowsException> checkScopes(final Context context, final Request request,
                                                                final Handler next, final AccessTokenInfo info) {
        return resourceAccess.getRequiredScopes(context, request)
                             .thenAsync(required -> {
                                 if (!info.getScopes().containsAll(required)) {
                                     return challenge(Status.FORBIDDEN, "insufficient_scope",
                                                      "The access token lacks a required scope", required);
                                 }
                                 return next.handle(new OAuth2Context(context, info), request);
                             }, e -> {
                                 logger.error("Cannot tell the scopes the request needs", e);
                                 return Promises.newResultPromise(Responses.newInternalServerError(e));
                             });
    }

    private Promise<Response, NeverThrowsException> challenge(final Status status, final String error,
                                                              final String description, final Set<String> scopes) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        if (error != null) {
            parameters.put("error", error);
            parameters.put("error_description", description);
        }
        if (scopes != null) {
            final Set<String> sorted = new TreeSet<>(Comparator.naturalOrder());
            sorted.addAll(scopes);
            parameters.put("scope", String.join(" ", sorted));
        }
        final Response response = new Response(status);
        response.getHeaders().put(new WwwAuthenticateHeader().addChallenge(BEARER, realm, parameters));
        return Response.newResponsePromise(response);
    }
}
