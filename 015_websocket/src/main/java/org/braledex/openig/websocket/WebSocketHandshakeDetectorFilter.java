/*
 * Marks WebSocket upgrade requests by wrapping the context in a WebSocketHandshakeContext; the
 * proxy filter later tests for that context. Every request, marked or not, is passed on to the
 * next handler.
 */
package org.braledex.openig.websocket;

import static org.braledex.openig.websocket.WebSocketUtils.UPGRADE_HEADER_NAME;
import static org.braledex.openig.websocket.WebSocketUtils.UPGRADE_HEADER_VALUE;
import static org.braledex.openig.websocket.WebSocketUtils.WS_KEY_HEADER_NAME;
import static org.braledex.openig.websocket.WebSocketUtils.WS_VERSION_HEADER_NAME;
import static org.braledex.openig.websocket.WebSocketUtils.WS_VERSION_HEADER_VALUE;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * This filter is used to detect and mark if the request is a Websocket handshake request.
 * If it is, it adds a {@link WebSocketHandshakeContext} to the incoming request's context.
 */
class WebSocketHandshakeDetectorFilter implements Filter {

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // The marker is a child of the incoming context, so earlier contexts stay reachable from
        // it.
        return next.handle(isWebSocketHandshake(request) ? new WebSocketHandshakeContext(context) : context, request);
    }

    /**
     * All four checks must hold: Upgrade is websocket in any case, the method is GET,
     * Sec-WebSocket-Version is 13, and Sec-WebSocket-Key is present with any value. Only the first
     * value of each header is tested. The constants are on the left of each comparison, so a
     * missing header gives false rather than a NullPointerException.
     */
    private static boolean isWebSocketHandshake(Request request) {
        Headers headers = request.getHeaders();
        String upgrade = headers.getFirst(UPGRADE_HEADER_NAME);
        String version = headers.getFirst(WS_VERSION_HEADER_NAME);
        String key = headers.getFirst(WS_KEY_HEADER_NAME);

        return UPGRADE_HEADER_VALUE.equalsIgnoreCase(upgrade)
                && "GET".equalsIgnoreCase(request.getMethod())
                && WS_VERSION_HEADER_VALUE.equalsIgnoreCase(version)
                && key != null;
    }
}
