package org.braledex.openig.tools.notifications;

import java.util.function.Consumer;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Subscribes listeners to the topics of a notification provider, and tells about the state of the link to it.
 */
public interface NotificationService {

    /**
     * Subscribes the listener to the given topic.
     *
     * @param topic the topic to subscribe to
     * @param listener receives each notification of the topic
     * @return a promise of the subscription, completed once the provider acknowledged it
     */
    Promise<Subscription, SubscriptionException> subscribe(String topic, NotificationListener listener);

    /**
     * Registers a listener of the connection and disconnection events.
     *
     * @param listener receives each connection event
     * @return a promise of the registration, to unregister the listener with
     */
    Promise<Registration, NeverThrowsException> addConnectionEventListener(Consumer<ConnectionEvent> listener);

    /**
     * A registered connection event listener.
     */
    interface Registration {

        /**
         * Stops sending connection events to the listener.
         */
        void unregister();
    }
}
