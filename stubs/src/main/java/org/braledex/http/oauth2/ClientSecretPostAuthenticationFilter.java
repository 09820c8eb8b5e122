// Stand-in for the outside HTTP library (OAuth 2.0): client authentication with the client secret in the form.
package org.braledex.http.oauth2;

import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Authenticates a client to the authorization server as {@code client_secret_post} does (RFC 6749 section 2.3.1):
 * adds {@code client_id} and {@code client_secret} to the form of the request.
 */
public class ClientSecretPostAuthenticationFilter implements Filter {

    private final CredentialPair<?> credentials;

    /**
     * Creates the filter.
     *
     * @param credentials the client id and its secret
     */
    public ClientSecretPostAuthenticationFilter(final CredentialPair<?> credentials) {
        this.credentials = Objects.requireNonNull(credentials);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {
        return credentials.getAsync()
                          .thenAsync(pair -> request.getEntity().getFormAsync().thenAsync(form -> {
                              form.putSingle("client_id", pair.principal());
                              form.putSingle("client_secret", pair.secret().revealAsUtf8(String::new));
                              request.getEntity().setForm(form);
                              return next.handle(context, request);
                          }, e -> Promises.newResultPromise(Responses.newInternalServerError(e))),
                                     e -> Promises.newResultPromise(Responses.newInternalServerError(e)));
    }
}
