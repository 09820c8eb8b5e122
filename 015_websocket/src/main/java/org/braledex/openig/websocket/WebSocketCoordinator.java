/*
 * Connects to the application-side WebSocket first, then upgrades the client's HTTP request, and
 * links the two with a pair of WebSocketPump instances, one per direction. The upstream connection
 * is made before the client upgrade, so the client is only upgraded once the target has accepted.
 * If the upgrade or the binding fails, the upstream socket is closed with 1011. Each pump's close
 * callback closes the opposite socket with the same code, so a close on either side ends the
 * tunnel. Tunnel and per-side frame metrics are shared by all tunnels this coordinator starts.
 */
package org.braledex.openig.websocket;

import io.vertx.core.Future;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.WebSocketBase;
import io.vertx.core.http.WebSocketClient;
import io.vertx.core.http.WebSocketConnectOptions;

import java.util.Objects;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebSocketCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketCoordinator.class);

    private final WebSocketClient client;
    private final WebSocketProxyTunnelMetrics tunnelMetrics;
    private final WebSocketProxyPumpMetrics clientSideMetrics;
    private final WebSocketProxyPumpMetrics applicationSideMetrics;

    WebSocketCoordinator(WebSocketClient client, MeterRegistry meterRegistry) {
        this.client = Objects.requireNonNull(client);
        this.tunnelMetrics = new WebSocketProxyTunnelMetrics(meterRegistry);
        this.clientSideMetrics = WebSocketProxyPumpMetrics.clientSideWebSocketProxyPumpMetrics(meterRegistry);
        this.applicationSideMetrics =
                WebSocketProxyPumpMetrics.applicationSideWebSocketProxyPumpMetrics(meterRegistry);
    }

    Promise<Response, NeverThrowsException> start(HttpServerRequest clientSideRequest,
            WebSocketConnectOptions webSocketConnectOptions) {

        // Bridges the Vert.x Future chain to the returned Promise, which is completed in the
        // onComplete callback.
        PromiseImpl<Response, NeverThrowsException> promise = PromiseImpl.create();
        // Steps: connect upstream, upgrade the client request, then bind the pumps. A failure
        // after the upstream connect closes that socket with 1011 via close(appSideWebSocket,
        // null). On success, reading from the client request is resumed and the result becomes a
        // 101 Switching Protocols response.
        client.connect(webSocketConnectOptions)
              .compose(appSideWebSocket -> clientSideRequest.toWebSocket()
                                  .compose(clientSideWebSocket -> bind(clientSideWebSocket, appSideWebSocket))
                                  .onFailure(cause -> close(appSideWebSocket, null)))
              .onSuccess(ignore -> clientSideRequest.resume())
              .map(ignore -> new Response(Status.SWITCHING_PROTOCOLS))
              .onComplete(ar -> {
                  if (ar.succeeded()) {
                      promise.handleResult(ar.result());
                  } else {
                      // Any failure is wrapped in an IllegalStateException that keeps the cause:
                      // the upstream connect, the client upgrade or pump creation.
                      promise.handleRuntimeException(new IllegalStateException(
                              "Failed to connect to the remote WebSocket endpoint", ar.cause()));
                  }
              });
        return promise;
    }

    /**
     * Builds the client-to-app pump first, then the app-to-client pump. If either constructor
     * throws IllegalStateException, the error is counted on that side's metrics, and the failed
     * future makes start close the app socket. Pumps start only after both exist.
     */
    private Future<Void> bind(WebSocketBase clientSideWebSocket, WebSocketBase appSideWebSocket) {
        WebSocketPump clientSidePump;
        try {
            clientSidePump = new WebSocketPump(clientSideWebSocket, appSideWebSocket, clientSideMetrics, applicationSideMetrics)
                    .sourceWebSocketClosedHandler(closeCode -> {
                        close(appSideWebSocket, closeCode);
                        tunnelMetrics.disconnection();
                    });
        } catch (IllegalStateException exception) {
            clientSideMetrics.error(exception);
            return Future.failedFuture(exception);
        }

        WebSocketPump appSidePump;
        try {
            appSidePump = new WebSocketPump(appSideWebSocket, clientSideWebSocket, applicationSideMetrics, clientSideMetrics)
                    .sourceWebSocketClosedHandler(closeCode -> close(clientSideWebSocket, closeCode));
        } catch (IllegalStateException exception) {
            applicationSideMetrics.error(exception);
            return Future.failedFuture(exception);
        }

        logger.trace("Coordinating client-side WebSocket pump {}, app-side WebSocket pump {}",
                     System.identityHashCode(clientSidePump), System.identityHashCode(appSidePump));

        // Frames start flowing only here, after both close callbacks are wired.
        clientSidePump.start();
        appSidePump.start();

        // A tunnel is counted only after both pumps are running; a failed bind never increments
        // the active gauge.
        tunnelMetrics.connection();
        return Future.succeededFuture();
    }

    /**
     * Sockets that are already closed are left alone. A null code, passed when binding failed,
     * becomes 1011, the WebSocket internal-error code.
     */
    private void close(WebSocketBase webSocket, Short closeCode) {
        if (!webSocket.isClosed()) {
            webSocket.close(closeCode == null ? (short) 1011 : closeCode);
        }
    }
}
