package org.braledex.openig.handler;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Turns a runtime exception of the next handler (a request the server could not be reached for) into an empty
 * 502 Bad Gateway response whose cause is the exception.
 */
class BadGatewayFilter implements Filter {

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        return next.handle(context, request)
                   .thenCatchRuntimeException(e -> ResponseUtils.newEmptyResponse(Status.BAD_GATEWAY).setCause(e));
    }
}
