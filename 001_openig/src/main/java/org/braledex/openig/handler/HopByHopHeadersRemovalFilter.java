/*
 * Strips connection-specific headers from a request before passing it on, and from the response
 * once it comes back. The request is cleaned first, then its TE header is cut down to the single
 * value trailers, then the next handler runs and the same removal is applied to its response.
 * Removal covers both a fixed set of header names and any header that the message's own Connection
 * header names.
 */
package org.braledex.openig.handler;

import java.util.Set;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.ConnectionHeader;
import org.braledex.http.protocol.Message;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Removes the hop-by-hop headers from requests and responses.
 */
class HopByHopHeadersRemovalFilter implements Filter {

    /**
     * Fixed names removed from every request and response; TE is not in this set because the
     * request keeps part of it.
     */
    private static final Set<String> HOP_BY_HOP_HEADERS = Set.of("Connection",
                                                                 "Keep-Alive",
                                                                 "Proxy-Authenticate",
                                                                 "Proxy-Authorization",
                                                                 "Trailer",
                                                                 "Transfer-Encoding",
                                                                 "Upgrade");
    private static final String HEADER_TE = "TE";
    private static final String VALUE_TRAILERS = "trailers";

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context,
                                                          Request request,
                                                          Handler next) {
        removeHopByHopHeaders(request);
        // Only the "trailers" value of the TE header is kept
        request.modifyHeaders(headers -> {
            // The value must equal trailers exactly to be kept; TE is then rebuilt with only that
            // value, otherwise it is dropped entirely.
            boolean trailers = headers.getAll(HEADER_TE).contains(VALUE_TRAILERS);
            headers.remove(HEADER_TE);
            if (trailers) {
                headers.add(HEADER_TE, VALUE_TRAILERS);
            }
        });
        // Response cleanup is attached with thenOnResult, so it runs only when the next handler
        // yields a response.
        return next.handle(context, request)
                   .thenOnResult(this::removeHopByHopHeaders);
    }

    private void removeHopByHopHeaders(Message<?> message) {
        message.modifyHeaders(headers -> {
            // Headers named in the Connection value are removed while Connection is still present;
            // the fixed set, which includes Connection, is removed after.
            ConnectionHeader.valueOf(message).getTokens().forEach(headers::remove);
            HOP_BY_HOP_HEADERS.forEach(headers::remove);
        });
    }
}
