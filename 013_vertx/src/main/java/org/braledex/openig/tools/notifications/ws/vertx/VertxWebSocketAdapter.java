/*
 * Wraps one Vert.x WebSocket connection. start connects through the owning client's Vert.x
 * WebSocketClient, sending the SSO token as a handshake header and mapping failures to clearer
 * exceptions. On success it stores the socket, wires the frame handlers and starts periodic ping
 * frames. Incoming frames are parsed as JSON maps and passed to the message handler. The websocket
 * reference is the shared state: close and the close handler both take it with getAndSet(null), so
 * the disconnection handler runs only when the connection ends before close is called. sendObject
 * fails with IOException whenever no socket is set, so start must succeed first.
 */
package org.braledex.openig.tools.notifications.ws.vertx;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.UpgradeRejectedException;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketClient;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.http.WebsocketVersion;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.braledex.http.vertx.VertxUtils;
import org.braledex.json.JsonValue;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.notifications.ws.Throwables;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapter;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapterConfiguration;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket adapter implementation using Vertx.
 */
final class VertxWebSocketAdapter implements WebSocketAdapter {

    private static final Logger logger = LoggerFactory.getLogger(VertxWebSocketAdapter.class);
    /**
     * Fixed payload carried by every ping frame sent by sendHeartbeat.
     */
    private static final Buffer HEARTBEAT_BUFFER = Buffer.buffer("ig");

    private final Vertx vertx;
    private final VertxWebSocketClient client;

    private final URI uri;
    private final List<String> subProtocols;
    private final SsoToken ssoToken;
    private final ObjectMapper mapper = new ObjectMapper();
    private final long heartbeatDelayMs;
    private final String ssoConnectionHeaderName;

    /**
     * Holds the live socket; it is null before start succeeds and after close or a disconnect.
     * Readers take one snapshot so a concurrent clear cannot null it mid-use.
     */
    private final AtomicReference<WebSocket> websocket = new AtomicReference<>(null);
    /**
     * The placeholder handlers below only log or ignore; start replaces the message and
     * disconnection handlers, and pongHandler replaces the pong handler.
     */
    private Consumer<Buffer> pongHandler = value -> { };
    private Runnable disconnectionHandler = () -> logger.error("disconnectionHandler not set");
    private Consumer<JsonValue> messageHandler = msg -> logger.error("messageHandler not set");
    /**
     * Set only when scheduleHeartbeats actually creates a timer; stays null when heartbeats are
     * disabled.
     */
    private Long heartbeatTimerId = null;

    /**
     * Default constructor.
     *
     * @param vertx
     *         the Vert.x instance, must not be null
     * @param client
     *         the client to use, must not be null
     * @param configuration
     *         The configuration for this connection
     */
    VertxWebSocketAdapter(final Vertx vertx,
                          final VertxWebSocketClient client,
                          final WebSocketAdapterConfiguration configuration) {
        this.vertx = Objects.requireNonNull(vertx);
        this.client = Objects.requireNonNull(client);
        Objects.requireNonNull(configuration);

        this.uri = configuration.getUri();
        this.ssoToken = Objects.requireNonNull(configuration.getToken());
        this.ssoConnectionHeaderName = Objects.requireNonNull(configuration.getHeaderName());
        this.subProtocols = configuration.getSubProtocols();
        final Duration interval = Objects.requireNonNull(configuration.getHeartbeatInterval());
        // An unlimited interval becomes 0, which disables heartbeats in scheduleHeartbeats; a
        // 30-second interval becomes 30000.
        this.heartbeatDelayMs = interval.isUnlimited() ? 0 : interval.to(TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        // Gives each adapter a stable identifier used as the session label in log messages.
        return String.valueOf(hashCode());
    }

    /**
     * Handlers are stored before connecting so they are in place when setupWebSocketConnection
     * wires the socket. If the client was closed, this returns an already-failed promise without
     * attempting a connection.
     */
    public Promise<Void, Exception> start(final Runnable disconnectionHandler,
                                          final Consumer<JsonValue> messageHandler) {
        this.disconnectionHandler = Objects.requireNonNull(disconnectionHandler);
        this.messageHandler = Objects.requireNonNull(messageHandler);

        final Optional<WebSocketClient> currentClient = this.client.vertxClient();
        if (currentClient.isEmpty()) {
            return Promises.newExceptionPromise(new IOException("Unable to start WebSocket as client is closed."));
        }

        // Both checked failures and the runtime exceptions that failPromise routes separately go
        // through the same mapping; only a successful connection reaches setupWebSocketConnection.
        return toPromise(currentClient.get().connect(createOptions()))
                .thenCatchAsync(VertxWebSocketAdapter::handleWebSocketStartExceptions)
                .thenCatchRuntimeExceptionAsync(VertxWebSocketAdapter::handleWebSocketStartExceptions)
                .thenOnResult(this::setupWebSocketConnection)
                .thenDiscardResult();
    }

    /**
     * TLS is enabled only for the "wss" scheme. The token value travels under the configured
     * header name, and the protocol version is fixed at 13.
     */
    private WebSocketConnectOptions createOptions() {
        return new WebSocketConnectOptions()
                .setHost(uri.getHost())
                .setSsl("wss".equals(uri.getScheme()))
                .setPort(VertxUtils.port(uri))
                .setURI(uri.toASCIIString())
                .setVersion(WebsocketVersion.V13)
                .setHeaders(MultiMap.caseInsensitiveMultiMap()
                                    .add(ssoConnectionHeaderName,
                                         ssoToken.getValue()))
                .setSubProtocols(subProtocols);
    }

    /**
     * Searches the cause chain with precedence: any SSLException is returned as is; otherwise an
     * upgrade rejected with 401 or 403 becomes an AuthenticationException wrapping the original,
     * e.g. "Received a 403 during handshake."; any other status, such as 500, leaves the original
     * exception unchanged.
     */
    private static <T> Promise<T, Exception> handleWebSocketStartExceptions(final Exception originalException) {
        // First, check if there is a SSLException
        Exception exceptionToReturn = Throwables.find(originalException, SSLException.class).orElse(null);
        if (exceptionToReturn != null) {
            // Let's return this SSLException
            return Promises.newExceptionPromise(exceptionToReturn);
        }

        // There is no SSLException, check if there is a UpgradeRejectedException 401 or 403 that might indicate a
        // non-authenticated or non-authorized client
        exceptionToReturn = Throwables.find(originalException, UpgradeRejectedException.class)
                .map(UpgradeRejectedException::getStatus)
                .filter(statusCode -> statusCode == 401 || statusCode == 403)
                .map(statusCode -> new AuthenticationException("Received a " + statusCode + " during handshake.",
                                                               originalException))
                .orElse(null);
        return Promises.newExceptionPromise(exceptionToReturn != null ? exceptionToReturn : originalException);
    }

    /**
     * The socket is published before the handlers are attached, so a message or close event
     * arriving right away already finds it set.
     */
    private void setupWebSocketConnection(final WebSocket websocketIn) {
        this.websocket.set(websocketIn);
        logger.debug("Connect on session {}", this);

        websocketIn
                .handler(buffer -> handleMessage(buffer))
                .pongHandler(buffer -> handlePong(buffer))
                .closeHandler(unused -> handleWebSocketDisconnect(websocketIn))
                .exceptionHandler(t -> logger.debug("Exception happened in WebSocket connection", t));

        // Heartbeats start only after the socket is set, so the first ping finds a socket to write
        // to.
        scheduleHeartbeats();
    }

    private void scheduleHeartbeats() {
        if (heartbeatDelayMs > 0) {
            heartbeatTimerId = vertx.setPeriodic(heartbeatDelayMs, timerId -> sendHeartbeat(timerId));
        }
    }

    /**
     * Clearing the reference first makes the later close-handler callback see null and skip the
     * disconnection handler. On an adapter that never started or is already closed, this resolves
     * with null.
     */
    public Promise<Void, Exception> close() {
        final WebSocket currentWebSocket = websocket.getAndSet(null);
        logger.trace("Closing websocket {} ", this);
        cancelHeartbeats();
        return currentWebSocket != null ? toPromise(currentWebSocket.close()) : Promises.newResultPromise(null);
    }

    /**
     * Serialization runs inside the promise, so a Jackson failure (an IOException) fails it rather
     * than throwing. Write failures are mapped into IOException through toPromise.
     */
    public Promise<Void, IOException> sendObject(final Object request) {
        final WebSocket currentWebSocket = websocket.get();
        if (currentWebSocket == null) {
            return Promises.newExceptionPromise(
                    new IOException("WebSocket adapter is closed. Impossible to send messages"));
        }
        return Promises.<String, IOException>newPromise(() -> mapper.writeValueAsString(request))
                .thenAsync(message -> toPromise(currentWebSocket.writeTextMessage(message), IOException.class));
    }

    @VisibleForTesting
    VertxWebSocketAdapter pongHandler(final Consumer<Buffer> pongHandler) {
        this.pongHandler = Objects.requireNonNull(pongHandler);
        return this;
    }

    /**
     * The periodic timer keeps firing while the socket is unset and just skips; a failed ping is
     * only logged and does not close the connection.
     */
    private void sendHeartbeat(final long timerId) {
        final WebSocket currentWebSocket = websocket.get();
        if (currentWebSocket == null) {
            logger.trace("Not sending PING frame because the websocket session is not set.");
            return;
        }

        logger.trace("Sending PING frame to keep the websocket connection alive...");
        currentWebSocket.writePing(HEARTBEAT_BUFFER)
            .onFailure(t -> logger.warn("Failed to send PING frame.", t))
            .onSuccess(unused -> logger.trace("PING frame sent."));
    }

    /**
     * Each frame must decode to a JSON object; frames that fail to parse are logged and dropped
     * without reaching the message handler.
     */
    private void handleMessage(final Buffer buffer) {
        try {
            messageHandler.accept(JsonValue.json(mapper.readValue(buffer.getBytes(), Map.class)));
        } catch (final IOException e) {
            logger.error("Error while reading bytes from the websocket connection {}", this, e);
        }
    }

    private void handlePong(final Buffer buffer) {
        logger.trace("PONG frame received.");
        pongHandler.accept(buffer);
    }

    /**
     * Returns early when close or an earlier disconnect already took the socket, so cleanup and
     * the disconnection handler run at most once per connection.
     */
    private void handleWebSocketDisconnect(final WebSocket websocket) {
        final WebSocket currentWebSocket = this.websocket.getAndSet(null);

        if (currentWebSocket == null) {
            // Already disconnected, no action required
            return;
        }

        if (websocket == null) {
            logger.debug("Disconnected with no details, close on session {}", this);
        } else {
            logger.debug("Disconnected because of close code {}, reason '{}', close on session {}",
                         websocket.closeStatusCode(),
                         websocket.closeReason(),
                         this);
            websocket.close();
        }

        cancelHeartbeats();
        // Runs last, after heartbeats are cancelled, so a handler that reconnects does not overlap
        // with the old timer.
        disconnectionHandler.run();
    }

    private void cancelHeartbeats() {
        final Long currentHeartBeatTimerId = heartbeatTimerId;
        if (currentHeartBeatTimerId != null) {
            logger.trace("Cancelling heartbeats.");
            vertx.cancelTimer(currentHeartBeatTimerId);
        }
    }

    private static <T> Promise<T, Exception> toPromise(final Future<T> future) {
        return toPromise(future, Exception.class);
    }

    /**
     * Bridges a Vert.x future to a promise; failPromise decides whether a failure goes to the
     * checked or the runtime channel.
     */
    private static <T, E extends Exception> Promise<T, E> toPromise(final Future<T> future,
                                                                            final Class<E> clazz) {
        final PromiseImpl<T, E> promise = PromiseImpl.create();
        future.onSuccess(promise::handleResult);
        future.onFailure(t -> failPromise(promise, t, clazz));
        return promise;
    }

    /**
     * RuntimeExceptions go to the runtime channel; throwables of type clazz go to the checked
     * channel; anything else is wrapped in a RuntimeException. For example, with clazz IOException
     * an SSLException is delivered as checked, while an Error is wrapped.
     */
    static <E extends Exception> void failPromise(final PromiseImpl<?, E> promise,
                                                          final Throwable t,
                                                          final Class<E> clazz) {
        if (t instanceof RuntimeException) {
            promise.handleRuntimeException((RuntimeException) t);
        } else if (clazz.isAssignableFrom(t.getClass())) {
            promise.handleException(clazz.cast(t));
        } else {
            promise.handleRuntimeException(new RuntimeException(t));
        }
    }
}
