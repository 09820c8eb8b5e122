/*
 * Obtains one AmLink from the supplier at construction, giving it an inner listener that turns
 * link events into connection events and notification dispatch. Active subscriptions and
 * connection listeners live in copy-on-write lists, so link callbacks can iterate them while other
 * threads add or remove entries. Subscribe and unsubscribe call the link first and change the
 * subscription list only on success. Every incoming notification goes to each subscription, which
 * passes it on only when its topic matches exactly. Stopping closes the link, then clears
 * subscriptions, sends DISCONNECTION to every listener and clears the listeners.
 */
package org.braledex.openig.tools.notifications.ws;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.braledex.openig.tools.notifications.ConnectionEvent;
import org.braledex.openig.tools.notifications.Notification;
import org.braledex.openig.tools.notifications.NotificationListener;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.openig.tools.notifications.Subscription;
import org.braledex.openig.tools.notifications.SubscriptionException;
import org.braledex.openig.tools.notifications.ws.link.AmLink;
import org.braledex.openig.tools.notifications.ws.link.AmLinkListener;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of a {@link NotificationService} used to register/unregister listeners on particular topic from a
 * notification link.
 *
 * <p>This implementation maintains a list of subscriptions created on the underlying AmLink.
 * It will also fire connection event announcing connection and disconnection from the underlying link.
 */
class SubscriptionService implements NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionService.class);

    /**
     * Duplicates are allowed; iteration works on a snapshot, so listeners added during a fire are
     * not called in that round.
     */
    private final List<Consumer<ConnectionEvent>> connectionListeners = new CopyOnWriteArrayList<>();

    /** The underlying connection to AM. */
    private final AmLink amLink;

    /** The current subscriptions. */
    private final List<InternalSubscription> subscriptions = new CopyOnWriteArrayList<>();

    /**
     * Creates a new SubscriptionService object using the provided AM link supplier to create communications
     * channel with AM.
     *
     * @param amLinkSupplier
     *         The AM link supplier to use to connect this service to AM.
     */
    SubscriptionService(AmLink.ResilientAmLinkSupplier amLinkSupplier) {
        // The inner listener passed here is the only path by which link events reach this service;
        // a null link throws NullPointerException.
        amLink = Objects.requireNonNull(amLinkSupplier.get(new SubscriptionAmLinkListener()));
    }

    /** Start the subscription service. */
    Promise<Void, Exception> start() {
        return amLink.start();
    }

    @Override
    public Promise<Subscription, SubscriptionException> subscribe(final String topicName,
                                                                  final NotificationListener listener) {
        logger.trace("Subscribing to {}", topicName);
        // The three-argument then handles result, checked failure and runtime failure, turning
        // both failure kinds into SubscriptionException. The subscription is stored only after the
        // link confirms, so subscribing twice to one topic stores two entries and both receive
        // each matching notification.
        return amLink.subscribe(topicName)
                     .then(ignored -> new InternalSubscription(topicName, listener),
                           e -> this.<InternalSubscription>toSubscriptionException(
                                   "Cannot subscribe to topic " + topicName, e),
                           e -> this.<InternalSubscription>toSubscriptionException(
                                   "Cannot subscribe to topic " + topicName, e))
                     .then(subscription -> {
                         subscriptions.add(subscription);
                         logger.trace("Successfully subscribed to {}", subscription.topic);
                         return subscription;
                     });
    }

    /**
     * Never returns normally; the type parameter only lets it stand in as a mapping function for
     * any promise result type.
     */
    private <T> T toSubscriptionException(final String message, final Throwable cause) throws SubscriptionException {
        throw new SubscriptionException(message, cause);
    }

    @Override
    public Promise<Registration, NeverThrowsException> addConnectionEventListener(
            final Consumer<ConnectionEvent> listener) {
        // The RegistrationImpl constructor adds the listener, so it is registered before the
        // already-resolved promise is returned.
        return Promises.newResultPromise(new RegistrationImpl(listener));
    }

    /** Unsubscribe the supplied subscription from its topic. */
    private Promise<Void, SubscriptionException> doUnsubscribe(final InternalSubscription sub) {
        logger.trace("Unsubscribing from {}", sub.topic);
        // On failure the subscription stays in the list and keeps receiving notifications; removal
        // relies on reference equality because InternalSubscription does not override equals.
        return amLink.unsubscribe(sub.topic)
                     .thenCatch(e -> this.<Void>toSubscriptionException(
                             "Cannot unsubscribe to topic " + sub.topic, e))
                     .thenCatchRuntimeException(e -> this.<Void>toSubscriptionException(
                             "Cannot unsubscribe to topic " + sub.topic, e))
                     .thenOnResult(unused -> {
                         subscriptions.remove(sub);
                         logger.trace("Successfully unsubscribed from {}", sub.topic);
                     });
    }

    /** Stop the subscription service and close the underlying AM link. */
    public Promise<Void, NeverThrowsException> stop() {
        // Close failures are only logged and turned into a null result, so the cleanup below
        // always runs and the returned promise cannot fail.
        return amLink.close()
                     .<NeverThrowsException>thenCatch(e -> {
                         logger.warn("failed to close the AM link.", e);
                         return null;
                     })
                     .thenCatchRuntimeException(e -> {
                         logger.warn("failed to close the AM link.", e);
                         return null;
                     })
                     .thenFinally(
                             () -> {
                                 // Subscriptions are cleared first so no notification is
                                 // dispatched to them during shutdown; listeners then get
                                 // DISCONNECTION whether or not the close succeeded, and are
                                 // removed so later link events reach no one.
                                 subscriptions.clear();
                                 connectionListeners.forEach(listener ->
                                                                     listener.accept(ConnectionEvent.DISCONNECTION));
                                 connectionListeners.clear();
                                 logger.debug("Subscription service stopped.");
                             });
    }

    /** The subscription object. */
    private class InternalSubscription implements Subscription, NotificationListener {

        /** The topic on which this subscription listen to. */
        private final String topic;

        /** The user defined listener attached to this subscription. */
        private final NotificationListener listener;

        InternalSubscription(final String topic,
                             final NotificationListener listener) {
            this.topic = topic;
            this.listener = listener;
        }

        @Override
        public String getTopic() {
            return topic;
        }

        @Override
        public Promise<Void, SubscriptionException> unsubscribe() {
            return doUnsubscribe(this);
        }

        @Override
        public void onNotification(final Notification notification) {
            // Topic match is exact string equality; a notification whose topic is null matches no
            // subscription.
            if (topic.equals(notification.topic())) {
                logger.trace("Notification sent to a [{}] listener", topic);
                listener.onNotification(notification);
            }
        }
    }

    /** A connection registration implementation. */
    private class RegistrationImpl implements Registration {

        /** The user defined listener attached to this registration. */
        private final Consumer<ConnectionEvent> listener;

        RegistrationImpl(final Consumer<ConnectionEvent> listener) {
            logger.trace("Registering connection listener: {}", listener);
            this.listener = listener;
            connectionListeners.add(listener);
        }

        @Override
        public void unregister() {
            logger.trace("Unregistering connection listener: {})", listener);
            // Removes a single occurrence, so a consumer registered twice stays registered once
            // after one unregister.
            connectionListeners.remove(listener);
        }
    }

    /** Listen to events fired by {@link AmLink} and dispatch them to {@link SubscriptionService} listeners. */
    private class SubscriptionAmLinkListener implements AmLinkListener.ResilientAmLinkListener {

        @Override
        public void onReopen() {
            fireConnectionEvent(ConnectionEvent.CONNECTION);
        }

        @Override
        public void onDisconnection() {
            fireConnectionEvent(ConnectionEvent.DISCONNECTION);
        }

        private void fireConnectionEvent(final ConnectionEvent connectionEvent) {
            logger.trace("Firing connection event: {} to {} listeners",
                         connectionEvent, connectionListeners.size());
            // Listeners run synchronously on whatever thread the link uses for the callback.
            connectionListeners.forEach(c -> c.accept(connectionEvent));
        }

        @Override
        public void onNotification(final Notification notification) {
            logger.trace("Notification received, sending it to subscribed listeners: {}", notification);
            // No topic filtering happens here; each subscription checks the topic itself in
            // onNotification.
            subscriptions.forEach(subscription -> subscription.onNotification(notification));
        }
    }

}
