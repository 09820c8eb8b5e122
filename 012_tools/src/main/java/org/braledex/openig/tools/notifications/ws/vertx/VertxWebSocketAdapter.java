package org.braledex.openig.tools.notifications.ws.vertx;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.UpgradeRejectedException;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.http.WebsocketVersion;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.braledex.http.vertx.VertxUtils;
import org.braledex.json.JsonValue;
import org.braledex.openig.tools.notifications.ws.Throwables;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapter;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link WebSocketAdapter} implementation backed by a Vert.x web socket opened through a
 * {@link VertxWebSocketClient}.
 */
final class VertxWebSocketAdapter implements WebSocketAdapter {
    /**
     * Sessions are logged through toString(), so log lines carry this adapter's hash code.
     */
    private static final Logger logger = LoggerFactory.getLogger(VertxWebSocketAdapter.class);

    /** Retry limit meaning that reconnection attempts are unlimited. */
    static final int RECONNECT_RETRIES_UNLIMITED = -1;

    /** Default value to notify timerId as not reconnecting. */
    private static final long NOT_RECONNECTING = -1;
    /** Vertx instance used to schedule reconnections. */
    private final Vertx vertx;
    /** Client instance used by the Web socket adapter. */
    private final VertxWebSocketClient client;
    /** WebSocket connection. Can be null when connection is lost. */
    private WebSocket websocket;
    /** Identifier of the pending reconnection timer, or {@link #NOT_RECONNECTING}. */
    private final AtomicLong reconnectionTimerId;
    /** URI used when starting the session. */
    private final URI uri;
    /** Subprotocol parameters. */
    private List<String> subprotocols;
    /** SSO Header and Token to send on every WS connection establishment. */
    private MultiMap ssoTokenHeader;
    /** Encapsulates the reconnection state and strategy. */
    private ReconnectHandler reconnectHandler;
    /** Registered open session handler. */
    private Consumer<WebSocketAdapter> openHandler = webSocketAdapter -> {
    };
    /** Registered close session handler. */
    private Consumer<Void> closeHandler = ignore -> {
    };
    /** Registered message handler. */
    private Consumer<JsonValue> messageHandler = value -> {
    };
    /** Registered exception handler. */
    private Consumer<Throwable> exceptionHandler = throwable -> logger.error("Exception occurred but no handler registered.", throwable);
    /** Response parser to parse message content. */
    private ObjectMapper mapper;

    /**
     * Creates a new {@link WebSocketAdapter} wrapping the {@link Vertx} implementation.
     *
     * @param vertx  vertx instance
     * @param client vertx web socket client instance
     * @param uri target websocket
     */
    VertxWebSocketAdapter(final Vertx vertx, final VertxWebSocketClient client, final URI uri) {
        // No socket exists until start() succeeds; handlers default to no-ops and the exception
        // handler only logs.
        this.vertx = Reject.checkNotNull(vertx);
        this.client = Reject.checkNotNull(client);
        this.uri = Reject.checkNotNull(uri);
        this.websocket = null;
        this.mapper = new ObjectMapper();
        this.reconnectionTimerId = new AtomicLong(NOT_RECONNECTING);
    }

    /**
     * Returns the hashcode as String representation.
     *
     * @return hash code as a string
     */
    @Override
    public String toString() {
        return String.valueOf(hashCode());
    }

    /**
     * Returns at once; the outcome arrives later through the open handler or the exception path.
     * Only the exact "wss" scheme enables TLS. Headers and subprotocols are null unless set
     * beforehand.
     */
    @Override
    public VertxWebSocketAdapter start() {
        // A closed client fails the start through the exception handler, and no reconnection is
        // scheduled.
        if (!client.isOpen()) {
            exceptionHandler.accept(new IOException("Unable to start WebSocket as client is closed."));
            return this;
        }
        final WebSocketConnectOptions webSocketOptions = new WebSocketConnectOptions()
                .setHost(uri.getHost())
                .setSsl("wss".equals(uri.getScheme()))
                .setPort(VertxUtils.port(uri))
                .setURI(uri.toASCIIString())
                .setVersion(WebsocketVersion.V13)
                .setHeaders(ssoTokenHeader)
                .setSubProtocols(subprotocols);
        client.vertxClient().webSocket(webSocketOptions, ar -> {
            if (ar.succeeded()) {
                handleWebSocketConnection(ar.result());
            } else {
                handleWebSocketException(ar.cause());
            }
        });
        return this;
    }

    /**
     * The reconnect handler is cleared before the socket is closed, so the disconnect this close
     * triggers does not schedule a new attempt.
     */
    @Override
    public void close() {
        final long timerId = reconnectionTimerId.get();
        logger.trace("Closing websocket {} ", this);
        reconnectHandler = null;
        // Cancels a pending reconnection so that start() does not run again after close().
        if (timerId != NOT_RECONNECTING) {
            logger.trace("Cancelling reconnection {}", timerId);
            vertx.cancelTimer(timerId);
            reconnectionTimerId.set(NOT_RECONNECTING);
        }
        if (websocket != null) {
            websocket.close();
        }
    }

    /**
     * The promise fails with an IOException when no socket is connected, and also when
     * serialization fails.
     */
    @Override
    public Promise<Void, IOException> sendObject(Object request) {
        return Promises.newPromise(() -> {
            if (websocket != null) {
                websocket.writeTextMessage(mapper.writeValueAsString(request));
                return null;
            }
            throw new IOException("Send failed as server connection is closed");
        });
    }

    @Override
    public VertxWebSocketAdapter openHandler(Consumer<WebSocketAdapter> openHandler) {
        this.openHandler = Reject.checkNotNull(openHandler);
        return this;
    }

    @Override
    public VertxWebSocketAdapter closeHandler(Consumer<Void> closeHandler) {
        this.closeHandler = Reject.checkNotNull(closeHandler);
        return this;
    }

    @Override
    public VertxWebSocketAdapter messageHandler(Consumer<JsonValue> messageHandler) {
        this.messageHandler = Reject.checkNotNull(messageHandler);
        return this;
    }

    @Override
    public VertxWebSocketAdapter exceptionHandler(Consumer<Throwable> exceptionHandler) {
        this.exceptionHandler = Reject.checkNotNull(exceptionHandler);
        return this;
    }

    @Override
    public VertxWebSocketAdapter subprotocols(List<String> subprotocols) {
        this.subprotocols = subprotocols;
        return this;
    }

    @Override
    public VertxWebSocketAdapter ssoHeader(String headerName, String token) {
        if (headerName != null && token != null) {
            this.ssoTokenHeader = MultiMap.caseInsensitiveMultiMap().add(headerName, token);
        }
        return this;
    }

    @Override
    public VertxWebSocketAdapter reconnect(Duration reconnectDelay) {
        if (reconnectDelay != null) {
            return reconnect(new ReconnectHandler(reconnectDelay, RECONNECT_RETRIES_UNLIMITED));
        }
        return this;
    }

    @VisibleForTesting
    VertxWebSocketAdapter reconnect(ReconnectHandler reconnectHandler) {
        this.reconnectHandler = Reject.checkNotNull(reconnectHandler);
        return this;
    }

    /**
     * Consumes connected web socket.
     *
     * @param websocket active websocket
     */
    private void handleWebSocketConnection(final WebSocket websocket) {
        // A successful connection refills the retry budget, so the limit counts consecutive
        // failures only.
        this.websocket = websocket;
        logger.debug("Reconnect on session {}", this);
        // Both the end and close callbacks report a disconnect. The first one clears the socket,
        // so the second finds it null and does nothing. The close callback passes 1000 to satisfy
        // the positive-code check.
        websocket.handler(this::handleMessage)
                .endHandler(ignore -> handleWebSocketDisconnect(websocket.closeStatusCode(), websocket.closeReason()))
                .closeHandler(ignore -> handleWebSocketDisconnect(1000, null));
        if (reconnectHandler != null) {
            reconnectHandler.reset();
        }
        openHandler.accept(this);
    }

    /**
     * Converts JSON message into JSON value object and consumes it using the message handler specified
     * by {@link #messageHandler(Consumer)}.
     *
     * @param buffer buffer containing JSON message
     */
    private void handleMessage(final Buffer buffer) {
        // The payload must be a JSON object. Other JSON values and malformed text go to the
        // exception handler, and the socket stays open.
        try {
            messageHandler.accept(JsonValue.json(mapper.readValue(buffer.getBytes(), Map.class)));
        } catch (IOException e) {
            exceptionHandler.accept(e);
        }
    }

    /**
     * Forgets the web socket, notifies the close handler and possibly schedules a reconnection when a
     * web socket is connected and the close code is positive; does nothing otherwise.
     *
     * @param closeStatusCode close status code
     * @param closeReason     close reason
     */
    private void handleWebSocketDisconnect(final int closeStatusCode, final String closeReason) {
        // Acts only once per connection and only for a positive close code.
        if (websocket != null && closeStatusCode > 0) {
            logger.debug("Close on session {}", this);
            forgetWebSocket();
            closeHandler.accept(null);
            if (reconnectHandler != null && reconnectHandler.onDisconnect(closeStatusCode, closeReason)) {
                tryReconnect();
            }
        }
    }

    /**
     * When a retry is scheduled, the exception handler is not told about the failure.
     */
    private void handleWebSocketException(final Throwable e) {
        forgetWebSocket();
        logger.trace("Handling exception {}", e.getMessage());
        if (reconnectHandler != null && reconnectHandler.onConnectFailure(e)) {
            tryReconnect();
        } else {
            exceptionHandler.accept(e);
        }
    }

    /**
     * Synchronized, and guarded by the timer id, so at most one reconnection timer is pending.
     */
    private synchronized void tryReconnect() {
        final long timerId = reconnectionTimerId.get();
        if (timerId == NOT_RECONNECTING) {
            Duration delay = reconnectHandler.getDelay();
            logger.trace("Scheduling reconnect in {} seconds", delay.to(TimeUnit.SECONDS));
            // The id is cleared only after start() runs. A failure reported while start() is still
            // executing sees a pending id and schedules nothing.
            reconnectionTimerId.set(vertx.setTimer(delay.to(TimeUnit.MILLISECONDS), ignore -> {
                start();
                reconnectionTimerId.set(NOT_RECONNECTING);
            }));
        }
    }

    /**
     * Resets web socket to null value.
     */
    private void forgetWebSocket() {
        this.websocket = null;
    }

    /**
     * Holds the reconnection delay and decides whether a reconnection should be attempted.
     */
    @VisibleForTesting
    static class ReconnectHandler {
        /**
         * retryCount starts at retryLimit. The count is only used when retryLimit is not
         * RECONNECT_RETRIES_UNLIMITED.
         */
        private final Duration delay;
        private final int retryLimit;
        private final AtomicInteger retryCount;

        ReconnectHandler(Duration delay, int retryLimit) {
            this.delay = delay;
            this.retryLimit = retryLimit;
            this.retryCount = new AtomicInteger(retryLimit);
        }

        /**
         * Returns whether to retry or not.
         *
         * @param closeCode   server close code
         * @param closeReason close reason
         *
         * @return {@literal true} to indicate that the web socket should reconnect
         */
        boolean onDisconnect(int closeCode, String closeReason) {
            logger.trace("Disconnected because of close code {}, reason '{}'", closeCode, closeReason);
            return shouldRetry();
        }

        boolean onConnectFailure(Throwable exception) {
            logger.trace("Connection failed", exception);
            // Stream.of evaluates both lookups eagerly, so both "abandon" info lines can be logged
            // for one failure. The first two arguments are checked before shouldRetry(), so a
            // stopped attempt does not use up the budget.
            final boolean stop = Stream.of(hasHandshakeException(exception), hasSslException(exception))
                    .anyMatch(Optional::isPresent);
            if (!stop) {
                logger.debug("Connection failed, retrying after a {} second(s) delay", delay, exception);
            }
            return !stop && shouldRetry();
        }

        private boolean shouldRetry() {
            // With a limit of 3, the calls return true at counts 3, 2 and 1, then false from 0
            // onwards. A limit of 0, or any negative value other than -1, never retries. When
            // unlimited, the short-circuit leaves the count untouched.
            return retryLimit == RECONNECT_RETRIES_UNLIMITED || retryCount.getAndDecrement() > 0;
        }

        /**
         * Resets the retry count to the value configured at initialization time.
         */
        @VisibleForTesting
        void reset() {
            retryCount.set(retryLimit);
        }

        private Optional<SSLException> hasSslException(Throwable exception) {
            return Throwables.find(exception, SSLException.class).map(sslException -> {
                logger.info("Abandon connection retries because of SSL misconfiguration");
                return sslException;
            });
        }

        /**
         * Only 401 and 403 rejections stop retries. Other upgrade statuses still allow
         * reconnection.
         */
        private Optional<UpgradeRejectedException> hasHandshakeException(Throwable exception) {
            return Throwables.find(exception, UpgradeRejectedException.class)
                    .filter(handshakeException -> {
                        final int statusCode = handshakeException.getStatus();
                        if (statusCode == 401 || statusCode == 403) {
                            logger.info("Abandon connection retries because SSO Token is invalid ({})", statusCode);
                            return true;
                        }
                        return false;
                    });
        }

        Duration getDelay() {
            return delay;
        }

        int getRetryLimit() {
            return retryLimit;
        }
    }
}
