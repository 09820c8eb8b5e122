// Stand-in for the outside HTTP library (OAuth 2.0): resolves access tokens by introspection (RFC 7662).
package org.braledex.http.oauth2.resolver;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.http.Handler;
import org.braledex.http.oauth2.AccessTokenException;
import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.util.Supplier;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Resolves an access token by asking the authorization server's introspection endpoint: a form POST of
 * {@code token} and {@code token_type_hint=access_token}, through a handler that authenticates the resource
 * server. A token the answer says is not {@code active} is refused; otherwise its {@code scope} (space separated)
 * and {@code exp} (seconds) give the scopes and the expiry.
 */
public class TokenIntrospectionAccessTokenResolver implements AccessTokenResolver {

    private final Handler handler;
    private final URI endpoint;

    /**
     * Creates the resolver.
     *
     * @param handler sends the introspection requests
     * @param endpoint the introspection endpoint
     */
    public TokenIntrospectionAccessTokenResolver(final Handler handler, final URI endpoint) {
        this.handler = Objects.requireNonNull(handler);
        this.endpoint = Objects.requireNonNull(endpoint);
    }

    @Override
    public Promise<AccessTokenInfo, AccessTokenException> resolve(final Context context,
                                                                  final Supplier<Request, IOException> request,
                                                                  final String token) {
        final Request introspection;
        try {
            introspection = request.get().setMethod("POST").setUri(endpoint);
        } catch (IOException e) {
            return Promises.newExceptionPromise(new AccessTokenException("Cannot make the introspection request", e));
        }
        final Form form = new Form();
        form.add("token", token);
        form.add("token_type_hint", "access_token");
        introspection.getEntity().setForm(form);
        introspection.getHeaders().put("Accept", "application/json");
        return handler.handle(context, introspection)
                      .thenAlways(introspection::close)
                      .thenAsync(response -> read(response, token),
                                 e -> Promises.newExceptionPromise(new AccessTokenException("No answer", e)));
    }

    private static Promise<AccessTokenInfo, AccessTokenException> read(final Response response, final String token) {
        if (!response.getStatus().isSuccessful()) {
            response.close();
            return Promises.newExceptionPromise(new AccessTokenException(
                    "The introspection endpoint answered " + response.getStatus(), response.getCause()));
        }
        return response.getEntity()
                       .getJsonAsync()
                       .thenAlways(response::close)
                       .then(json -> tokenInfo(new JsonValue(json), token),
                             e -> {
                                 throw new AccessTokenException("The introspection answer is not JSON", e);
                             });
    }

    private static AccessTokenInfo tokenInfo(final JsonValue info, final String token) throws AccessTokenException {
        if (!info.isMap() || !info.get("active").defaultTo(false).asBoolean()) {
            throw new AccessTokenException("The access token is not active");
        }
        final String scope = info.get("scope").defaultTo("").asString();
        final Set<String> scopes = Arrays.stream(scope.split(" "))
                                         .filter(s -> !s.isEmpty())
                                         .collect(Collectors.toSet());
        final long expiresAt = info.get("exp").isNull() ? Long.MAX_VALUE : info.get("exp").asLong() * 1000L;
        return new AccessTokenInfo(info, token, scopes, expiresAt);
    }
}
