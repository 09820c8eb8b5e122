package org.braledex.openig.handler;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identify if the response {@literal Content-Type} header can be considered as an "event-stream".
 * <p>
 * If true, then the response is marked as streaming content, otherwise it is marked as non-streaming.
 */
class SseResponseSupportFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SseResponseSupportFilter.class);

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        return next.handle(context, request).thenOnResult(response -> {
            try {
                final ContentTypeHeader type = response.getHeaders().get(ContentTypeHeader.class);
                // startsWith also accepts values with parameters, such as "text/event-stream;
                // charset=UTF-8". A missing header counts as non-streaming.
                final boolean sse = type != null && type.getType().startsWith("text/event-stream");
                response.setStreamingContent(sse);
            } catch (MalformedHeaderException ex) {
                // If the header is malformed, the streaming flag is left untouched and the
                // response still passes through unchanged.
                logger.trace("Malformed Content-Type header", ex);
            }
        });
    }
}
