/*
 * Proxies WebSocket handshake requests by opening a matching connection to the request's target
 * URI and handing both ends to a WebSocketCoordinator. Other requests pass to the next handler
 * unchanged. A handshake is recognised only by a WebSocketHandshakeContext in the context chain,
 * so the filter that adds it must run earlier. The Vert.x server request must be stored in the
 * AttributesContext under "io.vertx.core.http.HttpServerRequest"; without it the filter returns a
 * failed promise. Connect options come from the request URI, the sub-protocol header values and
 * all request headers.
 */
package org.braledex.openig.websocket;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.WebSocketClientOptions;
import io.vertx.core.http.WebSocketConnectOptions;

import java.net.URI;
import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.vertx.VertxUtils;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Vertx WebSocket proxy filter.
 */
class VertxWebSocketProxyFilter implements Filter {

    /**
     * HTTP header used by websocket protocol to specify a list of sub-protocols.
     */
    private static final String WS_PROTOCOL_HEADER_NAME = "Sec-WebSocket-Protocol";

    /**
     * Shared by every handshake this filter proxies; it holds the one WebSocket client and the
     * metrics for all tunnels.
     */
    private final WebSocketCoordinator webSocketCoordinator;

    /**
     * Constructs the WebSocket proxy filter.
     *
     * @param vertx the vertx instance
     * @param wsClientOptions the WebSocket client options to create an instance of
     * {@link io.vertx.core.http.WebSocketClient} WebSocket client.
     * @param meterRegistry monitoring metrics provider
     */
    VertxWebSocketProxyFilter(Vertx vertx,
            WebSocketClientOptions wsClientOptions,
            MeterRegistry meterRegistry) {
        // The WebSocket client is created once per filter instance and reused for every proxied
        // connection.
        this(new WebSocketCoordinator(vertx.createWebSocketClient(wsClientOptions), meterRegistry));
    }

    /**
     * Constructs the WebSocket proxy filter.
     *
     * @param webSocketCoordinator the WebSocket coordinator
     */
    @VisibleForTesting
    VertxWebSocketProxyFilter(WebSocketCoordinator webSocketCoordinator) {
        this.webSocketCoordinator = Objects.requireNonNull(webSocketCoordinator);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {

        // Requests without the handshake marker never touch the proxy logic.
        if (!context.containsContext(WebSocketHandshakeContext.class)) {
            return next.handle(context, request);
        }

        AttributesContext attributesContext = context.asContext(AttributesContext.class);
        // The raw Vert.x request is needed because the client-side upgrade to a WebSocket is
        // performed on it directly.
        HttpServerRequest serverRequest = (HttpServerRequest) attributesContext.getAttributes()
                                                                               .get("io.vertx.core.http.HttpServerRequest");
        if (serverRequest == null) {
            return ResponseUtils.newIllegalStateExceptionPromise("Server request not set.");
        }

        URI requestUri = request.getUri().asURI();

        Headers headers = request.getHeaders();
        WebSocketConnectOptions webSocketOptions = new WebSocketConnectOptions()
                .setHost(requestUri.getHost())
                .setSsl(UriUtils.isSecure(requestUri.getScheme()))
                .setPort(UriUtils.getPort(requestUri.getScheme(), requestUri.getPort()))
                .setURI(requestUri.toASCIIString())
                .setSubProtocols(headers.getAll(WS_PROTOCOL_HEADER_NAME))
                .setHeaders(VertxUtils.multiMapOf(headers));

        // The promise yields 101 once both sockets are bound, or fails if either side cannot be
        // set up.
        return webSocketCoordinator.start(serverRequest, webSocketOptions);
    }
}
