package org.braledex.openig.tools.notifications;

import static java.util.Objects.requireNonNull;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache management strategy regarding connection and disconnection events.
 * <ul>
 *     <li>{@code CLEAR_ON_RECONNECT}</li>
 *     <li>{@code CLEAR_ON_DISCONNECT}</li>
 *     <li>{@code NEVER_CLEAR}</li>
 * </ul>
 */
public enum DisconnectionStrategy {
    /**
     * When the subscriber is disconnected from the notification provider, clears the cache
     */
    CLEAR_ON_DISCONNECT,

    /**
     * When a connection event is received, clears the cache
     */
    CLEAR_ON_RECONNECT,

    /**
     * Never clears the cache
     */
    NEVER_CLEAR;

    /**
     * Returns a {@link ConnectionEvent} consumer that will cleanup the topic's cache according to a given strategy
     *
     * @param disconnectionStrategy The disconnection/connection strategy to apply
     * @param invalidateCache A lambda used to clean up a subscription cache
     * @return A {@link ConnectionEvent} consumer that will cleanup the cache
     */
    public static Consumer<ConnectionEvent> setup(final DisconnectionStrategy disconnectionStrategy,
                                                  final Runnable invalidateCache) {
        final Logger logger = LoggerFactory.getLogger(DisconnectionStrategy.class);
        // A null strategy throws NullPointerException before any consumer is built.
        final Consumer<ConnectionEvent> eventConsumer = switch (requireNonNull(disconnectionStrategy)) {
            // All events are ignored and the cache is never invalidated.
            case NEVER_CLEAR -> event -> {};
            case CLEAR_ON_DISCONNECT -> event -> {
                if (event == ConnectionEvent.DISCONNECTION) {
                    logger.trace("Disconnection event received");
                    invalidateCache.run();
                }
            };
            case CLEAR_ON_RECONNECT -> event -> {
                if (event == ConnectionEvent.CONNECTION) {
                    logger.trace("Connection event received");
                    invalidateCache.run();
                }
            };
            // Reached only by a constant not listed above.
            default -> throw new IllegalArgumentException("Unexpected disconnection strategy: "
                    + disconnectionStrategy);
        };

        // Every event is logged at trace level before the strategy sees it, including events the
        // strategy ignores.
        return event -> {
            logger.trace("Strategy {} received event {}", disconnectionStrategy, event);
            eventConsumer.accept(event);
        };
    }
}
