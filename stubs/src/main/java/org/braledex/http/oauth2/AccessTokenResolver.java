// Stand-in for the outside HTTP library (OAuth 2.0): turns an access token into what is known of it.
package org.braledex.http.oauth2;

import java.io.IOException;

import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;
import org.braledex.util.Supplier;
import org.braledex.util.promise.Promise;

/** Resolves an access token: asks the authorization server, or reads the token itself. */
public interface AccessTokenResolver {

    /**
     * Resolves a token.
     *
     * @param context the context of the request carrying the token
     * @param request makes a new request, for a resolver that calls the authorization server
     * @param token the token
     * @return a promise of the token information, failing with {@link AccessTokenException} for a token that cannot
     *         be used
     */
    Promise<AccessTokenInfo, AccessTokenException> resolve(Context context,
                                                            Supplier<Request, IOException> request,
                                                            String token);
}
