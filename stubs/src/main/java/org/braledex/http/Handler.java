// Stand-in for the outside HTTP library: a handler of requests.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/** Answers a request with the promise of a response. */
@FunctionalInterface
public interface Handler {

    /**
     * Handles the request.
     *
     * @param context the context of the request
     * @param request the request
     * @return the promise of the response; failures are runtime exceptions
     */
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
