package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static org.braledex.util.promise.Promises.allDone;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.openig.tools.notifications.Notification;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link AmLink} wrapper that ensures that remote peer is notified if the underlying {@link AmLink} is
 * closed while some topics are still registered.
 */
public class GracefulShutdownAmLink implements AmLink, AmLinkListener {

    private static final Logger logger = LoggerFactory.getLogger(GracefulShutdownAmLink.class);

    /** The set of topics to manage on close. */
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    /** The parent listener for notifications and events. */
    private final AmLinkListener amLinkListener;

    /** The closed-forwarded Amlink. */
    private final AmLink delegate;

    /**
     * Creates a new graceful shutdown AmLink.
     * @param amLinkSupplier the {@link AmLinkSupplier} that builds the delegate {@link AmLink} wired to this
     *                       instance.
     * @param amLinkListener The parent listener for notifications and events.
     */
    GracefulShutdownAmLink(final AmLinkSupplier amLinkSupplier, final AmLinkListener amLinkListener) {
        // The delegate reports to this instance, which forwards its events to the parent listener.
        this.delegate = requireNonNull(amLinkSupplier.get(this));
        this.amLinkListener = requireNonNull(amLinkListener);
    }

    @Override
    public Promise<Void, Exception> start() {
        return delegate.start();
    }

    /**
     * Unsubscribes from all registered topics then closes the underlying AmLink.
     * @return a {@link Promise} to act when properly closed.
     * The underlying AmLink is closed whether the un-subscriptions succeeded or not.
     */
    @Override
    public Promise<Void, Exception> close() {
        logger.trace("Will silently unsubscribe from these topics before closing the WebSocketAdapter: {}", topics);
        // allDone waits for every un-subscription whatever its outcome, so the delegate is closed
        // even if some fail. With no topics, the delegate is closed at once.
        return allDone(topics.stream()
                             .map(this::unsubscribe)
                             .collect(toList()))
                .thenAsync(result -> delegate.close(), NeverThrowsException.neverThrownAsync());
    }

    @Override
    public void onDisconnection() {
        amLinkListener.onDisconnection();
    }

    @Override
    public void onNotification(final Notification notification) {
        amLinkListener.onNotification(notification);
    }

    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        // Only acknowledged subscriptions are tracked, so close() un-subscribes only from topics
        // the peer accepted.
        return delegate.subscribe(topic).thenOnResult(result -> topics.add(topic));
    }

    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        // A failed un-subscription keeps the topic, so close() tries again.
        return delegate.unsubscribe(topic).thenOnResult(result -> topics.remove(topic));
    }

    /**
     * Creates an {@link AmLinkSupplier} that wraps the links built by the given supplier into
     * {@link GracefulShutdownAmLink} instances.
     *
     * @param delegateSupplier the delegate {@link AmLinkSupplier}.
     * @return new {@link AmLinkSupplier}.
     */
    public static AmLinkSupplier gracefulShutdownAmLinkSupplier(AmLinkSupplier delegateSupplier) {
        return parentAmLink -> new GracefulShutdownAmLink(delegateSupplier, parentAmLink);
    }
}
