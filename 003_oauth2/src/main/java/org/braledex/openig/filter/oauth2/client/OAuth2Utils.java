package org.braledex.openig.filter.oauth2.client;

import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.util.promise.NeverThrowsException.neverThrown;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.openig.el.Expression;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** Helpers shared by the OAuth 2.0 client classes. */
final class OAuth2Utils {

    /** The error code of the failures that are the gateway's own. */
    static final String SERVER_ERROR = "server_error";

    private OAuth2Utils() {
    }

    /**
     * Returns a function that turns any exception into an {@link OAuth2ErrorException} {@value #SERVER_ERROR}
     * with the given description and the exception as cause.
     *
     * @param description the description of the error
     * @param <E> the type of the exception
     * @param <V> the type of the result the function would give
     * @return the function, which always throws
     */
    static <E extends Exception, V> Function<E, V, OAuth2ErrorException> throwOAuth2Error(final String description) {
        return e -> {
            throw new OAuth2ErrorException(SERVER_ERROR, description, e);
        };
    }

    /**
     * Returns an async function that turns a missing secret into a failed promise of an
     * {@link OAuth2ErrorException} {@value #SERVER_ERROR} with the given description.
     *
     * @param description the description of the error
     * @return the function
     */
    static AsyncFunction<NoSuchSecretException, Jwt, OAuth2ErrorException> throwOAuth2ErrorAsync(
            final String description) {
        return e -> Promises.newExceptionPromise(new OAuth2ErrorException(SERVER_ERROR, description, e));
    }

    /**
     * Reads the JSON content of a response.
     *
     * @param response the response
     * @return a promise of the content, failing when it is not JSON
     */
    static Promise<JsonValue, IOException> getJsonContentAsync(final Response response) {
        return response.getEntity().getJsonAsync().then(JsonValue::new);
    }

    /**
     * Evaluates an expression into a URI, resolved against the URI of the request when relative.
     *
     * @param context the context of the request
     * @param request the request
     * @param uriExpression the expression of the URI
     * @return a promise of the URI, failing when the expression gives no URI
     */
    static Promise<URI, URISyntaxException> buildUri(final Context context, final Request request,
                                                     final Expression<String> uriExpression) {
        return uriExpression.evalAsync(bindings(context, request))
                            .then(value -> {
                                if (value == null) {
                                    throw new URISyntaxException(uriExpression.toString(),
                                                                 "The expression gives no URI");
                                }
                                return request.getUri().asURI().resolve(new URI(value));
                            }, neverThrown());
    }
}
