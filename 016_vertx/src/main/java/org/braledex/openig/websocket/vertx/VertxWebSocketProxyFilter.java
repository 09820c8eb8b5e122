/*
 * Proxies WebSocket upgrades through Vert.x and passes every other request to the next handler
 * unchanged. For a handshake it reads the Vert.x server request from the context attributes and
 * builds app-side connect options from the request URI and headers. It then hands both to a
 * WebSocketCoordinator. The coordinator connects to the app first and upgrades the client
 * connection only after that, giving 101 on success and an internal-error response on failure.
 */
package org.braledex.openig.websocket.vertx;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.WebSocketConnectOptions;

import java.net.URI;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.vertx.VertxUtils;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.websocket.UriUtils;
import org.braledex.openig.websocket.WebSocketHandshakeContext;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * WebSocket proxy filter backed by Vert.x.
 */
public class VertxWebSocketProxyFilter implements Filter {

    private final WebSocketCoordinator webSocketCoordinator;

    /**
     * Creates a new WebSocket proxy filter that uses Vert.x WebSocket implementation.
     *
     * @param vertx
     *         Vert.x instance
     * @param httpClientOptions
     *         {@link HttpClientOptions} for WebSocket connection to server
     */
    public VertxWebSocketProxyFilter(Vertx vertx, HttpClientOptions httpClientOptions) {
        // Each filter built this way gets its own HTTP client, created from the given options and
        // owned by its coordinator.
        this(new WebSocketCoordinator(vertx.createHttpClient(httpClientOptions)));
    }

    @VisibleForTesting
    VertxWebSocketProxyFilter(WebSocketCoordinator webSocketCoordinator) {
        this.webSocketCoordinator = Reject.checkNotNull(webSocketCoordinator);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // Delegate to the next appropriate handler if not related to WebSocket processing
        if (!context.containsContext(WebSocketHandshakeContext.class)) {
            // Requests without a WebSocketHandshakeContext never reach the coordinator.
            return next.handle(context, request);
        }

        // Retrieve internal Vert.x Context to grab HttpServerRequest
        AttributesContext attributesContext = context.asContext(AttributesContext.class);
        HttpServerRequest serverRequest = (HttpServerRequest) attributesContext.getAttributes()
                                                                               .get("io.vertx.core.http.HttpServerRequest");
        // Without the raw server request the client connection cannot be upgraded, so an
        // internal-error response is returned before any app-side connection is tried.
        if (serverRequest == null) {
            return ResponseUtils.newInternalErrorAsync(new IllegalStateException("Server request not set."));
        }

        URI requestUri = request.getUri().asURI();
        Headers headers = request.getHeaders();
        // SSL and port follow the target scheme, so an explicit port wins over the scheme's
        // default. The client's requested sub-protocols and all request headers are forwarded to
        // the app.
        WebSocketConnectOptions webSocketOptions = new WebSocketConnectOptions().setHost(requestUri.getHost())
                       .setSsl(UriUtils.isSecure(requestUri.getScheme()))
                       .setPort(UriUtils.getPort(requestUri.getScheme(), requestUri.getPort()))
                       .setURI(requestUri.toASCIIString())
                       .setSubProtocols(headers.getAll("Sec-WebSocket-Protocol"))
                       .setHeaders(VertxUtils.multiMapOf(headers));
        return webSocketCoordinator.start(serverRequest, webSocketOptions);
    }
}
