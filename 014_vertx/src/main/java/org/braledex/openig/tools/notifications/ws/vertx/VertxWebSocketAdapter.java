package org.braledex.openig.tools.notifications.ws.vertx;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.braledex.http.vertx.VertxUtils.port;
import static org.braledex.json.JsonValue.json;
import static org.braledex.openig.tools.notifications.ws.Throwables.find;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.UpgradeRejectedException;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.http.WebsocketVersion;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapter;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapterConfiguration;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link WebSocketAdapter} relying on Vert.x WebSocket.
 * Delegates most of its public behaviour to a private {@link WebSocket}.
 */
final class VertxWebSocketAdapter implements WebSocketAdapter {

    private static final Logger logger = LoggerFactory.getLogger(VertxWebSocketAdapter.class);

    private static final Buffer HEARTBEAT_BUFFER = Buffer.buffer("ig");

    /**
     * We need the Vertx API to use the Vert.x timers mechanism.
     */
    private final Vertx vertx;

    /**
     * Client providing the Vert.x HTTP client used to open the WebSocket.
     */
    private final VertxWebSocketClient client;

    private final URI uri;

    private final List<String> subProtocols;

    /**
     * Single-Sign-On token sent when connecting.
     */
    private final SsoToken ssoToken;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * How long should the heartbeat delay be (in ms).
     */
    private final long heartbeatDelayMs;

    /**
     * Name of the header carrying the single-sign-on token.
     */
    private final String ssoConnectionHeaderName;

    /**
     * Holds a connection to the websocket server. The value is null if the session is closed.
     */
    private final AtomicReference<WebSocket> websocket = new AtomicReference<>(null);

    /**
     * Handler called by the websocket whenever a PONG frame is received.
     */
    private Consumer<Buffer> pongHandler = pong -> {
    };

    /**
     * Handler to call whenever WebSocket disconnects.
     */
    private Runnable disconnectionHandler = () -> logger.error("disconnectionHandler not set");

    /**
     * Handler to handle messages from the server.
     */
    private Consumer<JsonValue> messageHandler = msg -> logger.error("messageHandler not set");

    private Long heartbeatTimerId = null;

    /**
     * Constructor.
     *
     * @param vertx Vert.x instances in which this object will interact
     * @param client Client from which the Web Socket (of this adapter) is spawn from
     * @param configuration WebSocketAdapter base configuration.
     */
    VertxWebSocketAdapter(final Vertx vertx,
                          final VertxWebSocketClient client,
                          final WebSocketAdapterConfiguration configuration) {
        this.vertx = Reject.checkNotNull(vertx);
        this.client = Reject.checkNotNull(client);
        Reject.ifNull(configuration);

        this.uri = configuration.getUri();
        this.ssoToken = Reject.checkNotNull(configuration.getToken());
        this.ssoConnectionHeaderName = Reject.checkNotNull(configuration.getHeaderName());
        this.subProtocols = configuration.getSubProtocols();

        final Duration interval = Reject.checkNotNull(configuration.getHeartbeatInterval());
        // An unlimited interval maps to 0, which turns heartbeats off because scheduleHeartbeats
        // only starts a timer for a positive delay. For example, a 30 second interval gives 30000
        // ms.
        this.heartbeatDelayMs = interval.isUnlimited() ? 0 : interval.to(MILLISECONDS);
    }

    /**
     * For debugging purpose, just returning our identity hash code.
     */
    @Override
    public String toString() {
        return String.valueOf(hashCode());
    }

    @Override
    public Promise<Void, Exception> start(final Runnable disconnectionHandler, final Consumer<JsonValue> messageHandler) {
        // Both handlers are replaced before connecting, so a failed start still leaves them set.
        // Null is rejected here rather than failing later inside a Vert.x callback.
        this.disconnectionHandler = Reject.checkNotNull(disconnectionHandler);
        this.messageHandler = Reject.checkNotNull(messageHandler);

        // The HttpClient is read now, not at construction, so closing the owning client before
        // start makes this fail with an IOException without any connection attempt.
        final Optional<HttpClient> currentClient = client.vertxClient();
        if (currentClient.isEmpty()) {
            return newExceptionPromise(new IOException("Unable to start WebSocket as client is closed."));
        }
        // Both checked and runtime failures go through the same mapping. The connection is only
        // set up when the handshake succeeds.
        return toPromise(currentClient.get().webSocket(createOptions()))
                .thenCatchAsync(VertxWebSocketAdapter::handleWebSocketStartExceptions)
                .thenCatchRuntimeExceptionAsync(VertxWebSocketAdapter::handleWebSocketStartExceptions)
                .thenOnResult(this::setupWebSocketConnection)
                .thenDiscardResult();
    }

    private WebSocketConnectOptions createOptions() {
        return new WebSocketConnectOptions()
                .setHost(uri.getHost())
                .setSsl("wss".equals(uri.getScheme()))
                .setPort(port(uri))
                .setURI(uri.toASCIIString())
                .setVersion(WebsocketVersion.V13)
                .setHeaders(MultiMap.caseInsensitiveMultiMap()
                        .add(ssoConnectionHeaderName, ssoToken.getValue()))
                .setSubProtocols(subProtocols);
    }

    /**
     * An SSLException anywhere in the cause chain wins over an upgrade rejection. Only a 401 or
     * 403 rejection becomes an AuthenticationException that wraps the original. Every other
     * failure is passed on unchanged.
     */
    private static <T> Promise<T, Exception> handleWebSocketStartExceptions(final Exception originalException) {
        Exception exceptionToReturn = find(originalException, SSLException.class).orElse(null);
        if (exceptionToReturn != null) {
            return newExceptionPromise(exceptionToReturn);
        }

        exceptionToReturn = find(originalException, UpgradeRejectedException.class)
                .map(UpgradeRejectedException::getStatus)
                .filter(statusCode -> statusCode == 401 || statusCode == 403)
                .map(statusCode -> new AuthenticationException("Received a " + statusCode + " during handshake.",
                                                               originalException))
                .orElse(null);
        return newExceptionPromise(exceptionToReturn != null ? exceptionToReturn : originalException);
    }

    private void setupWebSocketConnection(final WebSocket webSocket) {
        // The socket is stored before the close handler is registered, so
        // handleWebSocketDisconnect finds it non-null and runs the disconnection handler.
        websocket.set(webSocket);
        logger.debug("Connect on session {}", this);

        webSocket.handler(buffer -> handleMessage(buffer))
                 .pongHandler(buffer -> handlePong(buffer))
                 .closeHandler(unused -> handleWebSocketDisconnect(webSocket))
                 .exceptionHandler(t -> logger.debug("Exception happened in WebSocket connection", t));
        scheduleHeartbeats();
    }

    /**
     * Starts sending heartbeats.
     */
    private void scheduleHeartbeats() {
        if (heartbeatDelayMs > 0) {
            // The id is kept so cancelHeartbeats can stop the timer. The callback ignores the id
            // and rechecks the current socket instead.
            heartbeatTimerId = vertx.setPeriodic(heartbeatDelayMs, timerId -> sendHeartbeat(timerId));
        }
    }

    @Override
    public Promise<Void, Exception> close() {
        // Clearing the reference first means a close handler firing afterwards finds null and
        // returns. An explicit close therefore does not run the disconnection handler.
        final WebSocket currentWebSocket = websocket.getAndSet(null);
        logger.trace("Closing websocket {} ", this);
        cancelHeartbeats();
        // Closing an already closed or never started adapter completes immediately with a null
        // result.
        return currentWebSocket != null
               ? toPromise(currentWebSocket.close())
               : newResultPromise(null);
    }

    @Override
    public Promise<Void, IOException> sendObject(final Object request) {
        // The socket is read once. A close that happens after this check still lets the write go
        // to the captured socket.
        final WebSocket currentWebSocket = websocket.get();
        if (currentWebSocket == null) {
            return newExceptionPromise(new IOException("WebSocket adapter is closed. Impossible to send messages"));
        }
        // Serialisation errors from Jackson are IOExceptions, so they fail the promise with the
        // declared exception type.
        return newPromise(() -> mapper.writeValueAsString(request))
                .thenAsync(message -> toPromise(currentWebSocket.writeTextMessage(message), IOException.class));
    }

    /**
     * For testing purpose.
     *
     * @param pongHandler The pong handler to set.
     *
     * @return self.
     */
    @VisibleForTesting
    VertxWebSocketAdapter pongHandler(final Consumer<Buffer> pongHandler) {
        this.pongHandler = Reject.checkNotNull(pongHandler);
        return this;
    }

    private void sendHeartbeat(final long timerId) {
        final WebSocket currentWebSocket = websocket.get();
        // The timer can still fire between the reference being cleared and the timer being
        // cancelled. That tick is skipped.
        if (currentWebSocket == null) {
            logger.trace("Not sending PING frame because the websocket session is not set.");
            return;
        }
        logger.trace("Sending PING frame to keep the websocket connection alive...");
        currentWebSocket.writePing(HEARTBEAT_BUFFER)
                .onFailure(t -> logger.warn("Failed to send PING frame.", t))
                .onSuccess(unused -> logger.trace("PING frame sent."));
    }

    @SuppressWarnings("unchecked")
    private void handleMessage(final Buffer buffer) {
        try {
            // Every frame must hold a JSON object. Malformed JSON or a non-object is logged and
            // dropped, but exceptions thrown by the message handler propagate.
            messageHandler.accept(json(mapper.readValue(buffer.getBytes(), Map.class)));
        } catch (IOException e) {
            logger.error("Error while reading bytes from the websocket connection {}", this, e);
        }
    }

    private void handlePong(Buffer buffer) {
        logger.trace("PONG frame received.");
        pongHandler.accept(buffer);
    }

    private void handleWebSocketDisconnect(final WebSocket websocket) {
        // getAndSet ensures the disconnection handler runs at most once per connection, and never
        // after close().
        WebSocket currentWebSocket = this.websocket.getAndSet(null);
        if (currentWebSocket == null) {
            // disconnection handling already done.
            return;
        }
        if (websocket == null) {
            logger.debug("Disconnected with no details, close on session {}", this);
        } else {
            logger.debug("Disconnected because of close code {}, reason '{}', close on session {}",
                         websocket.closeStatusCode(), websocket.closeReason(), this);
            websocket.close();
        }
        cancelHeartbeats();
        disconnectionHandler.run();
    }

    /**
     * Cancel heartbeats by canceling the Vertx Timer used to schedule them.
     */
    private void cancelHeartbeats() {
        // The field is read once, so the null check and the cancel use the same id.
        final Long currentHeartBeatTimerId = heartbeatTimerId;
        if (currentHeartBeatTimerId != null) {
            logger.trace("Cancelling heartbeats.");
            vertx.cancelTimer(currentHeartBeatTimerId);
        }
    }

    /**
     * Transforms a Vert.x generic Future into a Promise.
     *
     * @param future {@code Future<T>}
     * @return {@code Promise<T, Exception>}
     * @param <T> inner object
     * @see #toPromise(Future, Class)
     */
    private static <T> Promise<T, Exception> toPromise(final Future<T> future) {
        return toPromise(future, Exception.class);
    }

    /**
     * Transforms a Vert.x generic Future into a Promise.
     *
     * @param future {@code Future<T>}
     * @param clazz Class of the expected exception type.
     * @return {@code Promise<T, E extends Exception>} Promise with expected type of exception as error.
     * @param <T> result object
     * @param <E> exception type
     */
    private static <T, E extends Exception> Promise<T, E> toPromise(final Future<T> future, final Class<E> clazz) {
        final PromiseImpl<T, E> promise = PromiseImpl.create();
        future.onSuccess(promise::handleResult);
        future.onFailure(t -> failPromise(promise, t, clazz));
        return promise;
    }

    /**
     * Handles unknown Throwable from a future and cast it into the right exception, or fallback into a RuntimeException.
     * @param promise to fail.
     * @param t The Throwable generated by the Future.
     * @param clazz The expected Exception class.
     * @param <E> The expected Exception type.
     */
    static <E extends Exception> void failPromise(final PromiseImpl<?, E> promise, Throwable t, Class<E> clazz) {
        // Runtime exceptions pass through unchanged, even when clazz would match. Checked
        // throwables of the expected type fail the promise normally. Anything else, including
        // Errors, is wrapped in a RuntimeException. For example, with IOException.class an
        // SSLException is kept as is, while with Exception.class any checked exception is kept.
        if (t instanceof RuntimeException) {
            promise.handleRuntimeException((RuntimeException) t);
        } else if (clazz.isAssignableFrom(t.getClass())) {
            promise.handleException(clazz.cast(t));
        } else {
            promise.handleRuntimeException(new RuntimeException(t));
        }
    }
}
