package org.braledex.openig.tools.am;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.util.time.Duration;

/**
 * Configuration object for the AM notifications services.
 */
public final class NotificationsConfig {
    /**
     * Package-private so classes in this package read the settings directly. There are no getters.
     */
    final WebSocketClientProvider clientProvider;
    final Duration connectionTimeout;
    final Duration idleTimeout;
    final int initialConnectionAttempts;
    final Duration heartbeatInterval;
    final ScheduledExecutorService heartbeatExecutorService;
    final ProxyOptions proxyOptions;
    final Duration reconnectDelay;
    final Duration renewalDelay;
    final JsonValue vertxConfig;
    final ClientTlsOptions tlsOptions;

    /**
     * Every builder value except initialConnectionAttempts and tlsOptions starts as null and must
     * have been set. If one is missing, build() fails here with a NullPointerException. References
     * are stored as given, not copied.
     */
    private NotificationsConfig(Builder builder) {
        clientProvider = Objects.requireNonNull(builder.clientProvider);
        connectionTimeout = Objects.requireNonNull(builder.connectionTimeout);
        idleTimeout = Objects.requireNonNull(builder.idleTimeout);
        heartbeatInterval = Objects.requireNonNull(builder.heartbeatInterval);
        heartbeatExecutorService = Objects.requireNonNull(builder.heartbeatExecutorService);
        proxyOptions = Objects.requireNonNull(builder.proxyOptions);
        reconnectDelay = Objects.requireNonNull(builder.reconnectDelay);
        renewalDelay = Objects.requireNonNull(builder.renewalDelay);
        vertxConfig = Objects.requireNonNull(builder.vertxConfig);
        // When the setter is never called this stays 0. The count is not range-checked, so zero or
        // negative values pass through.
        initialConnectionAttempts  = builder.initialConnectionAttempts;
        // No null check here, unlike the other fields. A null value means TLS options were never
        // configured, since the setter itself rejects null.
        tlsOptions = (builder.tlsOptions);
    }

    /**
     * Builder class which allows a user to customize a {@link NotificationsConfig}.
     */
    public static final class Builder {
        /**
         * The provider is the only value fixed when the builder is created. Every other required
         * value is checked for null twice: once by its setter and again by build().
         */
        private final WebSocketClientProvider clientProvider;
        private Duration heartbeatInterval;
        private ScheduledExecutorService heartbeatExecutorService;
        private Duration reconnectDelay;
        private int initialConnectionAttempts;
        private ProxyOptions proxyOptions;
        private ClientTlsOptions tlsOptions;
        private Duration renewalDelay;
        private Duration connectionTimeout;
        private Duration idleTimeout;
        private JsonValue vertxConfig;

        /**
         * Sole constructor.
         * @param clientProvider the {@link WebSocketClientProvider} to establish the connection
         */
        public Builder(WebSocketClientProvider clientProvider) {
            this.clientProvider = Objects.requireNonNull(clientProvider);
        }

        /**
         * Configuration of the heart beat regular ping.
         *
         * @param interval the interval between pings
         * @param executorService the executor used to cyclically send pings
         * @return this builder
         */
        public Builder heartbeat(Duration interval, ScheduledExecutorService executorService) {
            // Interval and executor are set together, so a heartbeat can never be configured
            // without an executor to run it.
            heartbeatInterval = Objects.requireNonNull(interval);
            heartbeatExecutorService = Objects.requireNonNull(executorService);
            return this;
        }

        /**
         * Delay between connection attempts.
         *
         * @param reconnectDelay the delay to wait between attempts
         * @return this builder
         */
        public Builder reconnectDelay(Duration reconnectDelay) {
            this.reconnectDelay = Objects.requireNonNull(reconnectDelay);
            return this;
        }

        /**
         * Times to make a new connection attempt before giving up.
         *
         * @param attemptCount the number of attempt to try before giving up.
         * @see #reconnectDelay(Duration)
         * @return this builder
         */
        public Builder initialConnectionAttempts(int attemptCount) {
            // Not validated. Any int is accepted, including zero and negatives.
            initialConnectionAttempts = attemptCount;
            return this;
        }

        /**
         * Proxy configuration for the Net Client.
         *
         * @param proxyOptions the proxy configuration
         * @return this builder
         */
        public Builder proxyOptions(ProxyOptions proxyOptions) {
            this.proxyOptions = Objects.requireNonNull(proxyOptions);
            return this;
        }

        /**
         * Optional TLS options for the client.
         *
         * @param tlsOptions the optional TLS options
         * @return this builder
         */
        public Builder tlsOptions(ClientTlsOptions tlsOptions) {
            // Null is rejected. To go without TLS options, do not call this method.
            this.tlsOptions = Objects.requireNonNull(tlsOptions);
            return this;
        }

        /**
         * Time after which new requests are made to replace the existing push ones.
         *
         * @param renewalDelay the duration before renewing the push URIs
         * @return this builder
         */
        public Builder renewalDelay(Duration renewalDelay) {
            this.renewalDelay = Objects.requireNonNull(renewalDelay);
            return this;
        }

        /**
         * How long to wait while connecting to the Server before giving up.
         *
         * @param timeout the duration to consider an attempt as closed.
         * @return this builder
         */
        public Builder connectionTimeout(Duration timeout) {
            this.connectionTimeout = Objects.requireNonNull(timeout);
            return this;
        }

        /**
         * Idle timeout of the connection.
         *
         * @param timeout the idle duration.
         * @return this builder
         */
        public Builder idleTimeout(Duration timeout) {
            this.idleTimeout = Objects.requireNonNull(timeout);
            return this;
        }

        /**
         * Vert.x configuration to use for the client.
         *
         * @param vertxConfig the Vert.x configuration
         * @return this builder
         */
        public Builder vertxConfig(JsonValue vertxConfig) {
            this.vertxConfig = Objects.requireNonNull(vertxConfig);
            return this;
        }

        /**
         * Create the {@link NotificationsConfig} from this builder.
         *
         * @return a {@link NotificationsConfig}
         */
        public NotificationsConfig build() {
            // Each call takes the builder's current values. The builder can be changed and reused
            // for further configs.
            return new NotificationsConfig(this);
        }
    }
}
