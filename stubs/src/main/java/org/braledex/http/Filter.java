// Stand-in for the outside HTTP library: a filter of requests and responses.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Filters a request on its way to the next handler, and the response on its way back. */
@FunctionalInterface
public interface Filter {

    /**
     * Filters the request and the response of the next handler.
     *
     * @param context the context of the request
     * @param request the request
     * @param next the next handler in the chain
     * @return the promise of the response
     */
    Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next);
}
