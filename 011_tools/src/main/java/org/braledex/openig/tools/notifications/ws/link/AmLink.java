package org.braledex.openig.tools.notifications.ws.link;

import org.braledex.util.promise.Promise;

/**
 * An AmLink captures the connection to AM through an implementation specific {@code WebSocketAdapter},
 * a subscription facility and a listener for serialized notifications.
 * <p>{@link AmLink} implementors also declare what should be done on specific {@link AmLinkListener} events.
 */
public interface AmLink {

    /**
     * Complete when the underlying {@code WebSocketAdapter} has successfully started.
     *
     * @return a {@link Promise} to act on after setting up the transport layer.
     * @see WebSocketAdapter#start(Runnable, Consumer)
     */
    Promise<Void, Exception> start();

    /**
     * Complete once the connection has eventually been closed and any pending topic action has completed.
     *
     * @return a {@link Promise} to act on when closed.
     * @see WebSocketAdapter#close()
     * @see #unsubscribe(String)
     */
    Promise<Void, Exception> close();

    /**
     * Request a topic subscription to the remote AM peer.
     *
     * @param topic a topic name to subscribe to.
     * @return a {@link Promise} to act on when the topic has been subscribed to with success and
     * the remote AM peer sent an acknowledgment.
     * <p>The promise may fail whenever the AM peer sent a failed acknowledgment or no acknowledgment
     * has been received.
     * @see WebSocketAdapter#sendObject(Object)
     */
    Promise<Void, Exception> subscribe(String topic);

    /**
     * Request a topic un-subscription to the remote AM peer.
     *
     * @param topic a topic name to un-subscribe from.
     * @return a {@link Promise} to act on when the topic has been un-subscribed from with success and
     * the remote AM peer sent an acknowledgment.
     * <p>The promise may fail whenever the AM peer sent a failed acknowledgment or no acknowledgment
     * has been received.
     * @see WebSocketAdapter#sendObject(Object)
     */
    Promise<Void, Exception> unsubscribe(String topic);

    /**
     * A functional interface that produces an {@link AmLink} from a {@link AmLinkListener}.
     */
    @FunctionalInterface
    interface AmLinkSupplier {

        /**
         * Creates a new AmLink with some listener {@code parentLink} to delegate to.
         *
         * @param parentLink {@link AmLinkListener} to delegate incoming notifications and events to.
         * @return an {@link AmLink} instance linked to the {@code parentLink}.
         */
        AmLink get(AmLinkListener parentLink);
    }

    /**
     * A functional interface that produces an {@link AmLink} from a
     * {@link AmLinkListener.ResilientAmLinkListener}.
     */
    @FunctionalInterface
    interface ResilientAmLinkSupplier {

        /**
         * Creates an {@link AmLink} from a {@link AmLinkListener.ResilientAmLinkListener} instance.
         *
         * @param parentLink {@link AmLinkListener.ResilientAmLinkListener} to
         *                   delegate incoming notifications and events to.
         * @return an {@link AmLink} linked to the {@code parentLink}.
         */
        AmLink get(AmLinkListener.ResilientAmLinkListener parentLink);
    }
}
