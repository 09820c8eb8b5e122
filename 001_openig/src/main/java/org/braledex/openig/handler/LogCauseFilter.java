package org.braledex.openig.handler;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs why a request failed: the runtime exception of the next handler, or the cause of its response.
 */
class LogCauseFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(LogCauseFilter.class);

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        return next.handle(context, request)
                   .thenOnResult(response -> {
                       if (response != null && response.getCause() != null) {
                           logger.warn("{} {} gave a response with a failure cause",
                                       request.getMethod(), request.getUri(), response.getCause());
                       }
                   })
                   .thenOnRuntimeException(e -> logger.error("{} {} failed",
                                                             request.getMethod(), request.getUri(), e));
    }
}
