package org.braledex.openig.tools.notifications.ws;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.util.time.Duration;

/**
 * Configuration object for the WebSocket adapters.
 */
public class WebSocketAdapterConfiguration {

    /** The URI to connect to for the WebSocket communication. */
    private final URI uri;

    /** Which Web Socket sub-protocol should be used. */
    private final List<String> subProtocols;

    /** The name of the header used to send the SSO token to remote service. */
    private String headerName;

    /** The SSO token to connect to the remote service. */
    private SsoToken ssoToken;

    /** The {@link ScheduledExecutorService} dedicated for the heartbeat task. */
    private ScheduledExecutorService heartbeatExecutorService;

    /** The duration between heartbeat signal. */
    private Duration heartbeatInterval;

    /**
     * Only the URI and sub-protocols are required; the SSO header and heartbeat stay null until
     * their setters are called, so those getters can return null.
     */
    public WebSocketAdapterConfiguration(final URI uri, final List<String> subProtocols) {
        this.uri = Objects.requireNonNull(uri);
        this.subProtocols = Objects.requireNonNull(subProtocols);
    }

    /** Add the SSO token to the WebSocket establishment request. */
    public WebSocketAdapterConfiguration ssoHeader(final String headerName, final SsoToken ssoToken) {
        // Name and token are set together and both must be non-null; a second call replaces both.
        // This instance is mutable and returned for chaining.
        this.headerName = Objects.requireNonNull(headerName);
        this.ssoToken = Objects.requireNonNull(ssoToken);
        return this;
    }

    /**
     * Configure the sending of regular heartbeat frames.
     *
     * @param interval
     *         The interval between two heartbeat frames from the client to the peer. Cannot be {@code null}.
     * @param executorService
     *         The executor service to use to execute the repetitive heartbeat task. Cannot be {@code null}.
     * @return the current configuration instance. Cannot be {@code null}.
     */
    public WebSocketAdapterConfiguration heartbeat(final Duration interval,
                                                   final ScheduledExecutorService executorService) {
        // The executor is supplied, not created here, so shutting it down is up to the caller; one
        // executor can serve many adapters.
        this.heartbeatInterval = Objects.requireNonNull(interval);
        this.heartbeatExecutorService = Objects.requireNonNull(executorService);
        return this;
    }

    public URI getUri() {
        return uri;
    }

    public List<String> getSubProtocols() {
        return subProtocols;
    }

    public String getHeaderName() {
        return headerName;
    }

    public SsoToken getToken() {
        return ssoToken;
    }

    public ScheduledExecutorService getHeartbeatExecutorService() {
        return heartbeatExecutorService;
    }

    public Duration getHeartbeatInterval() {
        return heartbeatInterval;
    }

}
