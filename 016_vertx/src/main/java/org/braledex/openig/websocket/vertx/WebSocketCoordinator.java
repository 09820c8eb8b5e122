package org.braledex.openig.websocket.vertx;

import io.vertx.core.Future;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketBase;
import io.vertx.core.http.WebSocketConnectOptions;

import java.io.IOException;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates client and app-side {@link WebSocketBase} instances.
 */
@VisibleForTesting
class WebSocketCoordinator {

    /** Logger. */
    private final static Logger logger = LoggerFactory.getLogger(WebSocketCoordinator.class);

    private final HttpClient client;

    /**
     * Creates a new coordinator.
     *
     * @param client
     *         HTTP client to establish App-side {@link WebSocket}
     */
    WebSocketCoordinator(HttpClient client) {
        this.client = Reject.checkNotNull(client);
    }

    /**
     * Starts to set up a WebSocket proxy.
     *
     * @param clientSideRequest
     *         WebSocket upgrade request from the client-side
     * @param webSocketConnectOptions
     *         WebSocket connection parameters for the App-side
     * @return a {@link Promise} that eventually will produce a response
     */
    Promise<Response, NeverThrowsException> start(HttpServerRequest clientSideRequest,
                                                  WebSocketConnectOptions webSocketConnectOptions) {
        // Bridges the Vert.x future chain to the returned promise. The app side is connected
        // first, so an unreachable app leaves the client request un-upgraded and it gets an HTTP
        // 500. resume() is called only after both pumps have started. otherwise() turns any
        // failure into a 500 response, so the chain normally succeeds.
        PromiseImpl<Response, NeverThrowsException> promise = PromiseImpl.create();

        // establish App-side WebSocket connection first and convert incoming client-side request into a WebSocket only
        // then
        client.webSocket(webSocketConnectOptions)
              .compose(appSideWebSocket -> clientSideRequest.toWebSocket()
                        .compose(clientSideWebSocket -> bind(clientSideWebSocket, appSideWebSocket))
                        .onFailure(ignored -> appSideWebSocket.close()))
              .onSuccess(ignored -> clientSideRequest.resume())
              .map(ignore -> new Response(Status.SWITCHING_PROTOCOLS))
              .otherwise(failure -> ResponseUtils.newInternalError(toException(failure)))
              .onComplete(ar -> {
                  // The failure branch is reached only if building the error response itself
                  // fails.
                  if (ar.succeeded()) {
                      // we may have a success or failure response as expected
                      promise.handleResult(ar.result());
                  } else {
                      // re-projection of Vertx exception
                      promise.handleRuntimeException(new RuntimeException(ar.cause()));
                  }
              });
        // Returned at once and completed later on a Vert.x callback.
        return promise;
    }

    /**
     * newInternalError takes an Exception, so Errors and other Throwables are wrapped in an
     * IOException.
     */
    private static Exception toException(final Throwable throwable) {
        return throwable instanceof Exception //
                ? (Exception) throwable //
                : new IOException(throwable);
    }

    /**
     * Pumps {@link WebSocketFrame} messages between client and App-side {@link WebSocket} instances.
     *
     * @param clientSideWebSocket
     *         WebSocket connection coming from client
     * @param appSideWebSocket
     *         WebSocket connection established on App side
     * @return Future
     */
    private Future<Void> bind(WebSocketBase clientSideWebSocket, WebSocketBase appSideWebSocket) {
        // Building a pump registers a close handler on its source. An IllegalStateException from
        // either side becomes a failed future and then a 500.
        WebSocketPump clientSidePump, appSidePump;
        try {
            clientSidePump = new WebSocketPump(clientSideWebSocket, appSideWebSocket)
                                     .sourceWebSocketClosedHandler(closeCode -> close(appSideWebSocket, closeCode));
            appSidePump = new WebSocketPump(appSideWebSocket, clientSideWebSocket)
                                  .sourceWebSocketClosedHandler(closeCode -> close(clientSideWebSocket, closeCode));
        } catch (IllegalStateException e) {
            return Future.failedFuture(e);
        }
        // Identity hash codes tie these entries to the pumps' own trace lines.
        logger.trace("Coordinating client-side WebSocket pump {}, app-side WebSocket pump {}",
                     System.identityHashCode(clientSidePump),
                     System.identityHashCode(appSidePump));

        // Both pumps exist before either starts. Each pump closes the opposite socket with the
        // code its own source closed with.
        clientSidePump.start();
        appSidePump.start();
        return Future.succeededFuture();
    }

    /**
     * Closes provided Web Socket if it is not closed yet.
     *
     * @param webSocket
     *         WebSocket to be closed
     * @param closeCode
     *         WebSocket close status code
     */
    private void close(WebSocketBase webSocket, Short closeCode) {
        // Skipped when the socket is already closed, since each side's close triggers closing the
        // other. A missing close code becomes 1011.
        if (!webSocket.isClosed()) {
            // if the peer closed connection without close code then close our connection with
            // the unexpected condition status (1011)
            webSocket.close(closeCode == null ? (short) 1011 : closeCode);
        }
    }
}
