// Stand-in for the outside HTTP library (OAuth 2.0): the scopes a request needs.
package org.braledex.http.oauth2;

import java.util.Set;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.ResponseException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Tells which scopes an access token must hold to reach a resource. */
public interface ResourceAccess {

    /**
     * Returns the scopes the request needs.
     *
     * @param context the context of the request
     * @param request the request
     * @return a promise of the scopes, failing with {@link ResponseException} when they cannot be told
     */
    Promise<Set<String>, ResponseException> getRequiredScopes(Context context, Request request);
}
