/*
 * Builds a layered chain of AM link suppliers around a WebSocket client and hands it to a
 * SubscriptionService, to which every NotificationService and LifeCycle call is then forwarded.
 * Per token, a graceful-shutdown link over a direct link over a freshly built WebSocket adapter is
 * produced, optionally wrapped in periodic renewal when a usable renewal delay is given. That
 * per-token supplier is then wrapped with limited and infinite retry driven by the token provider,
 * auto-reconnection, topic multiplexing and a stable wrapper. The constructor only assembles this
 * chain; start opens the link, and stop closes the subscription service before closing the client.
 */
package org.braledex.openig.tools.notifications.ws;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import org.braledex.openig.tools.LifeCycle;
import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.authentication.chf.AsyncRefreshableSupplier;
import org.braledex.openig.tools.notifications.ConnectionEvent;
import org.braledex.openig.tools.notifications.NotificationListener;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.openig.tools.notifications.Subscription;
import org.braledex.openig.tools.notifications.SubscriptionException;
import org.braledex.openig.tools.notifications.ws.link.AmLink;
import org.braledex.openig.tools.notifications.ws.link.AutoReconnectAmLink;
import org.braledex.openig.tools.notifications.ws.link.DirectAmLink;
import org.braledex.openig.tools.notifications.ws.link.GracefulShutdownAmLink;
import org.braledex.openig.tools.notifications.ws.link.InitializedAmLink;
import org.braledex.openig.tools.notifications.ws.link.PeriodicallyRenewedAmLink;
import org.braledex.openig.tools.notifications.ws.link.RetryableAmLink;
import org.braledex.openig.tools.notifications.ws.link.StableAmLink;
import org.braledex.openig.tools.notifications.ws.link.TopicMultiplexerAmLink;
import org.braledex.util.Closeables;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry point for an AM notification client.
 */
public class NotificationServiceImpl implements NotificationService, LifeCycle {

    private static final Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);

    /** The sub-protocol expected to be received from AM. */
    private static final List<String> AM_SUB_PROTOCOLS =
            Collections.singletonList("v1.notifications.braledex.org");

    /** The WebSocket client used to open communication channels with remote AM. */
    private final HttpWebSocketClient client;

    /**
     * Sole delegate for start, stop, subscribe and connection-listener registration; it obtains
     * its link from the supplier chain during construction.
     */
    private final SubscriptionService subscriptionService;

    public NotificationServiceImpl(final HttpWebSocketClient client,
                                   final URI uri,
                                   final String ssoTokenHeader,
                                   final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider,
                                   final Duration reconnectDelay,
                                   final int initialConnectionAttempts,
                                   final Duration heartbeatInterval,
                                   final ScheduledExecutorService heartbeatExecutor,
                                   final Duration renewalDelay) {
        // Assemble an AmLink supplier, then make it resilient with the supplied token provider.
        final RetryableAmLink.AmLinkSupplierFromToken amLinkSupplierFromToken = amLinkSupplierFromToken(client,
                                                                                                        uri,
                                                                                                        ssoTokenHeader,
                                                                                                        heartbeatInterval,
                                                                                                        heartbeatExecutor,
                                                                                                        renewalDelay);
        // Turns the token-to-link function into a supplier that fetches tokens itself and retries,
        // so layers above never handle tokens.
        final AmLink.ResilientAmLinkSupplier resilientAmLinkSupplier = toResilientAmLink(tokenProvider,
                                                                                         reconnectDelay,
                                                                                         initialConnectionAttempts,
                                                                                         amLinkSupplierFromToken);

        // Create the subscription service: add sought subscription features on top of the AM link.
        subscriptionService =
                new SubscriptionService(StableAmLink.asSupplier(TopicMultiplexerAmLink.asSupplier(
                        resilientAmLinkSupplier)));
        // Kept only so stop can close it once the subscription service has finished stopping; the
        // chain above captured the parameter directly.
        this.client = Objects.requireNonNull(client);
    }

    /** Assemble the AmLink supplier from the supplied parameters and the desired subscription features. */
    private RetryableAmLink.AmLinkSupplierFromToken amLinkSupplierFromToken(HttpWebSocketClient client,
                                                                            URI uri,
                                                                            String ssoTokenHeader,
                                                                            Duration heartbeatInterval,
                                                                            ScheduledExecutorService heartbeatExecutor,
                                                                            Duration renewalDelay) {
        // The token becomes part of the handshake header, so each token applied yields a new
        // adapter and thus a new WebSocket rather than reusing one.
        final RetryableAmLink.AmLinkSupplierFromToken directAmLink =
                userToken -> GracefulShutdownAmLink.gracefulShutdownAmLinkSupplier(
                        DirectAmLink.asSupplier(
                                wsAdapter(client,
                                          uri,
                                          ssoTokenHeader,
                                          heartbeatInterval,
                                          heartbeatExecutor,
                                          userToken)));

        // A null, zero or unlimited renewal delay means no scheduled renewal, so the plain
        // per-token link is used as is.
        if (!mustRenewConnection(renewalDelay)) {
            return directAmLink;
        }

        // Each renewal builds a fresh direct link with the same token and initializes it with the
        // topics handed in by the renewal layer, so subscriptions carry over to the new
        // connection. The scheduler is created inside the lambda, so every token applied gets its
        // own single-thread executor.
        return userToken -> PeriodicallyRenewedAmLink.periodicallyRenewedAmLinkSupplier(renewalDelay,
                                                              initTopics -> InitializedAmLink.initializedAmLinkSupplier(
                                                                      directAmLink.apply(userToken),
                                                                      initTopics),
                                                              Executors.newSingleThreadScheduledExecutor());
    }

    /** Add the reconnection and auto recovery feature to the AM link supplier. */
    private static AmLink.ResilientAmLinkSupplier toResilientAmLink(
            final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider,
            final Duration reconnectDelay,
            final int initialConnectionAttempts,
            final RetryableAmLink.AmLinkSupplierFromToken amLinkSupplierFromToken) {
        // Bounded retry for the first connection: up to initialConnectionAttempts tries spaced by
        // reconnectDelay, each fetching a token from tokenProvider before calling the per-token
        // function.
        final AmLink.AmLinkSupplier limitedRetryableAmLink = RetryableAmLink.asSupplier(
                true,
                initialConnectionAttempts,
                reconnectDelay,
                tokenProvider,
                amLinkSupplierFromToken,
                Executors.newSingleThreadScheduledExecutor());

        // Same token and per-token function as above but with no attempt limit, spaced by the same
        // reconnectDelay.
        final AmLink.AmLinkSupplier infinitelyRetryableAmLink = RetryableAmLink.asInfiniteRetrySupplier(
                reconnectDelay,
                tokenProvider,
                amLinkSupplierFromToken,
                Executors.newSingleThreadScheduledExecutor());

        // The limited supplier is passed unchanged, while each infinite-retry link is first
        // initialized with the supplied topics; this method creates three separate single-thread
        // schedulers in total.
        return AutoReconnectAmLink.asSupplier(
                reconnectDelay,
                limitedRetryableAmLink,
                topics -> InitializedAmLink.initializedAmLinkSupplier(
                        infinitelyRetryableAmLink,
                        topics),
                Executors.newSingleThreadScheduledExecutor());
    }

    /** Create a new WebSocket adapter instance. */
    private static WebSocketAdapter wsAdapter(HttpWebSocketClient client,
                                              URI uri,
                                              String ssoTokenHeader,
                                              Duration heartbeatInterval,
                                              ScheduledExecutorService heartbeatExecutor,
                                              SsoToken ssoToken) {
        // Every adapter offers the single fixed sub-protocol; ssoHeader and heartbeat reject
        // nulls, so a null header name, token, interval or executor fails here with
        // NullPointerException when a link is being created.
        return client.newWebSocket(new WebSocketAdapterConfiguration(uri, AM_SUB_PROTOCOLS)
                                           .ssoHeader(ssoTokenHeader, ssoToken)
                                           .heartbeat(heartbeatInterval, heartbeatExecutor));
    }

    /** Check if the supplied renew delay is a valid value. */
    private boolean mustRenewConnection(final Duration renewalDelay) {
        // Example: null, zero or unlimited give false and disable renewal; a delay such as 30
        // minutes gives true.
        return renewalDelay != null && !renewalDelay.isZero() && !renewalDelay.isUnlimited();
    }

    @Override
    public Promise<Void, Exception> start() {
        // The returned promise fails if the underlying link fails to start.
        return subscriptionService.start();
    }

    @Override
    public Promise<Void, NeverThrowsException> stop() {
        logger.trace("Stopping NotificationService...");
        // The client is closed in thenFinally, so it is closed whatever the outcome of the
        // subscription stop, and closeSilently swallows any error from closing.
        return subscriptionService.stop().thenFinally(() -> Closeables.closeSilently(client));
    }

    @Override
    public Promise<Subscription, SubscriptionException> subscribe(final String topic,
                                                                  final NotificationListener listener) {
        return subscriptionService.subscribe(topic, listener);
    }

    @Override
    public Promise<Registration, NeverThrowsException> addConnectionEventListener(
            final Consumer<ConnectionEvent> listener) {
        return subscriptionService.addConnectionEventListener(listener);
    }

}
