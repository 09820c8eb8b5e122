package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonValueFunctions.instant;
import static org.braledex.util.promise.Promises.newRuntimeExceptionPromise;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.notifications.Notification;
import org.braledex.openig.tools.notifications.ws.SubscriptionAck;
import org.braledex.openig.tools.notifications.ws.SubscriptionRequest;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapter;
import org.braledex.util.generator.IdGenerator;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hub for AM change notification processing.
 * It is responsible to receive the raw serialized notification
 * from the underlying wrapped {@link WebSocketAdapter}.
 */
public class DirectAmLink implements AmLink {

    private static final Logger logger = LoggerFactory.getLogger(DirectAmLink.class);

    /** Exception returned to waiting subscription Promises if the underlying AmLink disconnected.*/
    private static final RuntimeException DISCONNECTION_EXCEPTION =
            new IllegalStateException("WebSocket disconnected");

    /** Exception returned to all caller's Promise if the underlying AmLink isn't successfully started. */
    private static final RuntimeException NOT_READY_EXCEPTION = new IllegalStateException("AmLink not ready");

    /** The Id Generator to create a new subscription unique identifier. */
    private final IdGenerator idGenerator = IdGenerator.DEFAULT;

    /**
     * Whether the AmLink is ready (start() has been called and has completed successfully).
     * It also avoids to send a non-initialized amLink.
     * @see #subscribe(String)
     * @see #unsubscribe(String)
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    /** A compliant AM websocket wrapper. */
    private final WebSocketAdapter wsAdapter;

    /** The parent listener for notifications and events. */
    private final AmLinkListener amLinkListener;

    /** Pending acknowledgments, keyed by their request id. */
    private final Map<String, WaitingAck> waitingAcks = new ConcurrentHashMap<>();

    /**
     * Create a new direct AmLink.
     *
     * @param wsAdapter
     *         The WebSocket adapter for sending outgoing messages.
     * @param amLinkListener
     *         The parent listener for notifications and events.
     */
    DirectAmLink(final WebSocketAdapter wsAdapter,
                 final AmLinkListener amLinkListener) {
        this.wsAdapter = requireNonNull(wsAdapter);
        this.amLinkListener = requireNonNull(amLinkListener);
    }

    /**
     * Starts the underlying {@link WebSocketAdapter}.
     * Sets this Amlink to ready on success.
     *
     * @return a {@link Promise} to act when the remote AM peer has been reached with success.
     * @see AmLink#start()
     */
    @Override
    public Promise<Void, Exception> start() {
        // ready becomes true only after the adapter started successfully; until then
        // subscribe/unsubscribe fail without sending anything.
        return wsAdapter.start(this::onDisconnection, this::onMessage).thenOnResult(result -> ready.set(true));
    }

    /**
     * Close the AmLink and its underlying {@link WebSocketAdapter}.
     * Pending subscriptions fail and pending un-subscriptions succeed.
     *
     * @return a {@link Promise} to act when properly closed.
     */
    @Override
    public Promise<Void, Exception> close() {
        // Cleared before draining, so requests made during close fail fast instead of registering
        // an ack that would never be settled.
        ready.set(false);
        // Pending subscriptions fail and pending un-subscriptions succeed, since the connection
        // they applied to is gone.
        processWaitingAcksOnDisconnection();
        return wsAdapter.close();
    }

    /**
     * The underlying {@link WebSocketAdapter} has been disconnected.
     * Notifies the {@link AmLinkListener}.
     * Upon exit of this method, all pending subscriptions have completed exceptionally with
     * {@link #DISCONNECTION_EXCEPTION} and all pending un-subscriptions have succeeded.
     */
    private void onDisconnection() {
        ready.set(false);
        logger.debug("Underlying WebSocketAdapter disconnected");
        processWaitingAcksOnDisconnection();
        // The listener is told last, so anything it triggers finds this link already unusable and
        // with no pending requests.
        amLinkListener.onDisconnection();
    }

    private void processWaitingAcksOnDisconnection() {
        waitingAcks.values().forEach(WaitingAck::onDisconnection);
        // Each settled entry also removes itself through thenFinally; the clear covers the whole
        // map at once.
        waitingAcks.clear();
    }

    /**
     * Process any received JSON notification message from the remote peer.
     * Two types of messages are expected:
     * <ul>
     *     <li>{@link org.braledex.openig.tools.notifications.Notification}: forward the message to
     *     the listener and let it handle whatever process it needs,</li>
     *     <li>{@link SubscriptionAck}: complete the waiting subscription</li>
     * </ul>
     */
    private void onMessage(final JsonValue message) {
        logger.trace("Received a message: {}", message);
        // Only acknowledgments carry an "id"; everything else is treated as a notification or
        // ignored.
        if (!message.isDefined("id")) {
            handleNonAcknowledgment(message);
            return;
        }
        final SubscriptionAck ack = message.as(SubscriptionAck::fromJson);
        // remove() means an acknowledgment settles its request at most once; a duplicate or
        // unknown id is only logged.
        final WaitingAck waitingAck = waitingAcks.remove(ack.getId());
        if (waitingAck != null) {
            waitingAck.onAckReceived(ack);
        } else {
            logger.warn("Received unexpected acknowledgment: {}", ack);
        }
    }

    private void handleNonAcknowledgment(final JsonValue message) {
        // A notification must have a "body"; its "timestamp" and "topic" are read without checks.
        if (message.isDefined("body")) {
            amLinkListener.onNotification(createNotification(message));
        } else {
            logger.warn("Unknown message received");
        }
    }

    private static Notification createNotification(final JsonValue message) {
        return new Notification(message.get("timestamp").as(instant()),
                message.get("topic").asString(),
                message.get("body"));
    }

    /**
     * Requests for the subscription of the value passed in parameter.
     * <p>Note that the {@link SubscriptionAck} failure case is not the same case that the underlying {@link
     * WebSocketAdapter} failure.
     * Subscription may be rejected even if a connection is established with AM.
     *
     * @param topic
     *         a topic name to subscribe to.
     * @return a {@link Promise} to act on when the subscription has been acknowledged or failed.
     * @see WebSocketAdapter#sendObject(Object)
     */
    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        // Before a successful start, or after close or disconnection, nothing is sent and the
        // caller gets a runtime exception.
        if (!ready.get()) {
            return newRuntimeExceptionPromise(NOT_READY_EXCEPTION);
        }
        return sendRequestAndWaitForAck(SubscriptionRequest.subscribeTo(idGenerator.generate(), topic))
                .thenOnResult(result -> logger.trace("Successfully subscribed to topic: {}", topic))
                .thenOnException(e -> logger.warn("Failed to subscribe to {}", topic, e))
                .thenOnRuntimeException(re -> logger.warn("Failed to subscribe to {}", topic, re));
    }

    /**
     * Requests for topic un-subscription.
     * <p>Note that the {@link SubscriptionAck} failure case is not the same case that the underlying {@link
     * WebSocketAdapter} failure.
     * Un-subscription may be rejected even if a connection is established with AM.
     *
     * @param topic a topic name to un-subscribe from.
     * @return a {@link Promise} to act on when the topic has successfully been un-subscribed or failed to.
     * @see WebSocketAdapter#sendObject(Object)
     */
    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        if (!ready.get()) {
            return newRuntimeExceptionPromise(NOT_READY_EXCEPTION);
        }
        return sendRequestAndWaitForAck(SubscriptionRequest.unsubscribeFrom(idGenerator.generate(), topic))
                .thenOnResult(result -> logger.trace("Successfully unsubscribed from topic: {}", topic))
                .thenOnException(e -> logger.warn("Failed to un-subscribe from {}", topic, e))
                .thenOnRuntimeException(re -> logger.warn("Failed to un-subscribe from {}", topic, re));
    }

    /**
     * Sends a {@link SubscriptionRequest} and note it as pending for acknowledgment.
     *
     * @param request
     *         the request to send to
     *         {@link WebSocketAdapter#sendObject(Object)}.
     * @return a {@link Promise} to act on when the request has been acknowledged or failed.
     */
    private Promise<Void, Exception> sendRequestAndWaitForAck(final SubscriptionRequest request) {
        // The action decides how this request settles if the connection is lost before its
        // acknowledgment.
        final WaitingAck waitingAck = new WaitingAck(SubscriptionRequest.Action.SUBSCRIBE == request.getAction());
        // Registered before sending, so an acknowledgment that arrives immediately finds its
        // entry.
        waitingAcks.put(request.getId(), waitingAck);
        // A send failure settles the request at once. A successful send settles nothing:
        // completion waits for the acknowledgment.
        wsAdapter.sendObject(request)
                 .thenOnException(waitingAck.eventPromise)
                 .thenOnRuntimeException(waitingAck.eventPromise);
        // The entry is removed on any outcome, including send failures, so the map never keeps
        // settled requests.
        return waitingAck.eventPromise.thenFinally(() -> waitingAcks.remove(request.getId()));
    }

    /**
     * Creates an {@link AmLinkSupplier} ready to build {@link DirectAmLink} instances.
     *
     * @param wsAdapter
     *         a {@link WebSocketAdapter}.
     * @return an {@link AmLinkSupplier}
     */
    public static AmLinkSupplier asSupplier(WebSocketAdapter wsAdapter) {
        return parentAmLink -> new DirectAmLink(wsAdapter, parentAmLink);
    }

    /**
     * Simple class to track any pending subscription request.
     * Ensures that the AmLink's {@link #close()} or a disconnection will notify any holder of the
     * eventPromise that something happened - whatever subscribe or un-subscribe.
     */
    private static final class WaitingAck {

        /** The result promise to complete. */
        private final PromiseImpl<Void, Exception> eventPromise = PromiseImpl.create();

        /** Whether the waitingAck is a subscription or an un-subscription request. */
        private final boolean isSubscription;

        /**
         * @param isSubscription
         *         whether the {@link WaitingAck} represent a subscription or an un-subscription request.
         */
        private WaitingAck(final boolean isSubscription) {
            this.isSubscription = isSubscription;
        }

        /**
         * Whenever the WaitingAck is acknowledged, by either a success or a failure, a success or
         * an exception is derived.
         *
         * @param ack
         *         the acknowledgment to process.
         */
        void onAckReceived(final SubscriptionAck ack) {
            if (ack.isSuccess()) {
                eventPromise.handleResult(null);
            } else {
                // A rejected request fails with a checked Exception; a lost connection fails with
                // a runtime exception. Callers can tell the two apart.
                eventPromise.handleException(new Exception("Received a failed Ack with message: " + ack.getMessage()));
            }
        }

        void onDisconnection() {
            // An un-subscription counts as done when the connection drops; a subscription does
            // not.
            if (!isSubscription) {
                eventPromise.handleResult(null);
            } else {
                eventPromise.handleRuntimeException(DISCONNECTION_EXCEPTION);
            }
        }
    }
}
