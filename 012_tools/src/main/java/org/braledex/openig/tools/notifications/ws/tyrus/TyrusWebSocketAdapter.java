/*
 * Tyrus endpoint that also acts as the adapter: fluent setters record handlers, subprotocols, the
 * handshake configurator and the reconnect delay, and start() reads them all into a fresh
 * configuration before connecting through the owning client's ClientManager, so settings take
 * effect only if made before start(). Tyrus then drives onOpen, onClose and onError, which store
 * the session and forward events to the registered handlers. sendObject works only while the
 * session stored by onOpen is open, and close() clears it. The reconnect handler goes into the
 * shared client's properties, not into this adapter.
 */
package org.braledex.openig.tools.notifications.ws.tyrus;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.Decoder;
import javax.websocket.DeploymentException;
import javax.websocket.Encoder;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.notifications.ws.Throwables;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapter;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.time.Duration;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.core.HandshakeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket client, using Tyrus implementation, that connects to a WebSocket server and invokes callbacks
 * according to lifecycle events.
 */
final class TyrusWebSocketAdapter extends Endpoint implements WebSocketAdapter {

    private final static Logger logger = LoggerFactory.getLogger(TyrusWebSocketAdapter.class);

    /** client that created this WebSocket and holds the Tyrus client manager */
    private final TyrusWebSocketClient client;

    /** server endpoint of the WebSocket */
    private final URI uri;

    /** proposed WebSocket sub-protocol */
    private List<String> subprotocols;

    /** Where to put the SSO Token in the headers. */
    private ClientEndpointConfig.Configurator ssoTokenHeader;

    /** delay between two reconnect events. */
    private Duration reconnectDelay;

    /** active WebSocket Session, {@code null} when not connected or closed */
    private Session session;

    /**
     * Defaults are no-ops, so each callback can be invoked even if the caller never registered a
     * handler.
     */
    private Consumer<WebSocketAdapter> openHandler = websocket -> { };

    private Consumer<Void> closeHandler = ignore -> { };

    private Consumer<JsonValue> messageHandler = value -> { };

    /**
     * Unlike the other defaults, errors without a handler are still logged.
     */
    private Consumer<Throwable> exceptionHandler = throwable -> logger.error("Exception occurred but no handler registered.", throwable);

    /**
     * Lets sendObject serialise SubscriptionRequest objects as JSON text.
     */
    private static List<Class<? extends Encoder>> encoders = Collections.<Class<? extends Encoder>>singletonList(SubscriptionRequestEncoder.class);

    /**
     * Supplies the JsonValue decoding that the message handler registered in onOpen depends on.
     */
    private static List<Class<? extends Decoder>> decoders = Collections.<Class<? extends Decoder>>singletonList(JsonValueDecoder.class);

    TyrusWebSocketAdapter(TyrusWebSocketClient client, URI uri) {
        this.client = Reject.checkNotNull(client);
        this.uri = Reject.checkNotNull(uri);
    }

    @Override
    public String toString() {
        // The hash code lets log lines tell different adapter instances apart.
        return String.valueOf(hashCode());
    }

    @Override
    public TyrusWebSocketAdapter start() {
        logger.debug("start {}", reconnectDelay);
        // With no delay set, nothing is installed, but a handler put on the shared client earlier
        // stays in place.
        if (reconnectDelay != null) {
            client.setReconnectHandler(new TyrusReconnectHandler(reconnectDelay.to(TimeUnit.SECONDS)));
        }
        try {
            // Passing this as the endpoint makes Tyrus call back onOpen, onClose and onError on
            // this object.
            client.clientManager().connectToServer(this, newConfiguration(), uri);
        } catch (IOException | DeploymentException e) {
            logger.debug("Connection failure", e);
            // A failed connection does not throw to the caller; it goes to the exception handler
            // and start still returns this.
            exceptionHandler.accept(e);
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        if (session != null) {
            session.close();
            // Clearing the session makes later sendObject calls fail fast, and a second close does
            // nothing.
            session = null;
        }
    }

    @Override
    public Promise<Void, IOException> sendObject(final Object request) {
        // The promise is completed either later by the async send callback or at once below when
        // there is no open session.
        final PromiseImpl<Void, IOException> sendPromise = PromiseImpl.create();
        if (session != null && session.isOpen()) {
            session.getAsyncRemote().sendObject(request, result -> {
                if (result.isOK()) {
                    sendPromise.handleResult(null);
                } else {
                    Throwable t = result.getException();
                    logger.debug("Send failed", t);
                    // Keeps the promise's IOException type even when the transport reports another
                    // throwable.
                    sendPromise.handleException(makeIoException(t));
                }
            });
        } else {
            sendPromise.handleException(new IOException("Send failed as server connection is closed"));
        }
        return sendPromise;
    }

    @Override
    public void onOpen(final Session session, final EndpointConfig config) {
        logger.debug("Reconnect on session {}", this);
        // The session is stored before the open handler runs, so that handler can already call
        // sendObject.
        this.session = session;
        // Messages arrive already decoded by JsonValueDecoder, because the type requested here
        // matches its output.
        this.session.addMessageHandler(JsonValue.class, message -> onMessage(message));
        openHandler.accept(this);
    }

    @Override
    public void onClose(final Session session, final CloseReason closeReason) {
        logger.debug("Close on session {}", this);
        // The handler takes Void, so it always receives null; the close reason is only logged.
        closeHandler.accept(null);
    }

    @Override
    public void onError(final Session session, final Throwable throwable) {
        logger.error("Error on session {}", this, throwable);
        exceptionHandler.accept(throwable);
    }

    @Override
    public TyrusWebSocketAdapter openHandler(Consumer<WebSocketAdapter> openHandler) {
        // Null handlers are rejected, so the fields never become null and the callbacks need no
        // checks.
        this.openHandler = Reject.checkNotNull(openHandler);
        return this;
    }

    @Override
    public TyrusWebSocketAdapter closeHandler(Consumer<Void> closeHandler) {
        this.closeHandler = Reject.checkNotNull(closeHandler);
        return this;
    }

    @Override
    public TyrusWebSocketAdapter messageHandler(Consumer<JsonValue> messageHandler) {
        this.messageHandler = Reject.checkNotNull(messageHandler);
        return this;
    }

    private void onMessage(final JsonValue message) {
        messageHandler.accept(message);
    }

    @Override
    public TyrusWebSocketAdapter exceptionHandler(Consumer<Throwable> exceptionHandler) {
        this.exceptionHandler = Reject.checkNotNull(exceptionHandler);
        return this;
    }

    @Override
    public TyrusWebSocketAdapter subprotocols(List<String> subprotocols) {
        // Read only when start() builds the configuration.
        this.subprotocols = Reject.checkNotNull(subprotocols);
        return this;
    }

    @Override
    public TyrusWebSocketAdapter ssoHeader(final String headerName, final String token) {
        // If either argument is null, the call is ignored and any earlier configurator stays in
        // place.
        if (headerName != null && token != null) {
            // configure the WebSocket handshake request
            return ssoHeader(new SsoTokenConfigurator(headerName, token));
        }
        return this;
    }

    /**
     * Configure the WebSocket handshake with an instance of {@link ClientEndpointConfig.Configurator}.
     *
     * @param configurator
     *         header configurator
     */
    TyrusWebSocketAdapter ssoHeader(ClientEndpointConfig.Configurator configurator) {
        // Accepts any configurator; null means newConfiguration adds none.
        this.ssoTokenHeader = configurator;
        return this;
    }

    @Override
    public TyrusWebSocketAdapter reconnect(Duration reconnectDelay) {
        // Null only stops start() from installing a handler.
        this.reconnectDelay = reconnectDelay;
        return this;
    }

    private ClientEndpointConfig newConfiguration() {
        // Built anew on each start, so settings changed before a later start() are picked up.
        ClientEndpointConfig.Builder builder = ClientEndpointConfig.Builder.create()
                                                                           .preferredSubprotocols(subprotocols)
                                                                           .encoders(encoders)
                                                                           .decoders(decoders);

        if (ssoTokenHeader != null) {
            builder.configurator(ssoTokenHeader);
        }
        return builder.build();
    }

    private static IOException makeIoException(final Throwable throwable) {
        // Wraps only when needed, so an existing IOException is passed on unchanged.
        return throwable instanceof IOException
                ? (IOException) throwable
                : new IOException(throwable);
    }

    /**
     * Reconnection handler taking Authentication or SSL failure into account.
     */
    @VisibleForTesting
    static class TyrusReconnectHandler extends ClientManager.ReconnectHandler {

        /**
         * Returned by getDelay as the wait between reconnection attempts.
         */
        private final long delayInSeconds;

        TyrusReconnectHandler(long delayInSeconds) {
            this.delayInSeconds = delayInSeconds;
        }

        @Override
        public boolean onDisconnect(final CloseReason closeReason) {
            logger.debug("Disconnected because of {}", closeReason);
            // Returning true asks Tyrus to reconnect after every disconnect, whatever the reason.
            return true;
        }

        @Override
        public boolean onConnectFailure(final Exception exception) {
            logger.debug("Connection failed", exception);

            // Both arguments are built before anyMatch runs, so both checks always execute and
            // each can log; for example, a handshake refused with status 500 and no SSL cause
            // leaves both empty, so the connection is retried.
            boolean stop = Stream.of(
                    hasHandshakeException(exception),
                    hasSslException(exception)
            ).anyMatch(Optional::isPresent);

            if (!stop) {
                logger.debug("Connection failed, retrying after a {} second(s) delay", delayInSeconds, exception);
            }
            // True means retry; false abandons reconnection.
            return !stop;
        }

        /**
         * Stops retrying to connect on SSL misconfiguration, and reports it to the log.
         *
         * @param exception failed connection exception to scan the causes
         * @return if found, return the SSLException
         */
        private Optional<SSLException> hasSslException(final Exception exception) {
            // Searches the exception and its causes, so an SSLException wrapped at any depth still
            // stops retries.
            return Throwables.find(exception, SSLException.class)
                             .map(sslException -> {
                                 logger.info("Abandon connection retries because of SSL misconfiguration");
                                 return sslException;
                             });
        }

        /**
         * Stops retrying to connect on HTTP Authentication and Authorization failures (401 or 403), and reports it
         * to the log.
         *
         * @param exception failed connection exception to scan the causes
         * @return if found, the HandshakeException relative to the authentication header.
         */
        private Optional<HandshakeException> hasHandshakeException(final Exception exception) {
            return Throwables.find(exception, HandshakeException.class)
                             .filter(handshakeException -> {
                                 // Only 401 and 403 stop retries; other handshake statuses fall
                                 // through to an empty result and allow a retry.
                                 int statusCode = handshakeException.getHttpStatusCode();
                                 if (statusCode == 401 || statusCode == 403) {
                                     logger.info("Abandon connection retries because SSO Token is invalid ({})",
                                                 statusCode);
                                     return true;
                                 }
                                 return false;
                             });
        }

        @Override
        public long getDelay() {
            // The value is in seconds, matching the conversion done in start().
            return delayInSeconds;
        }
    }
}
