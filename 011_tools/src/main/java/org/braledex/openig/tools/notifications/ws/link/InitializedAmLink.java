package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;
import static org.braledex.util.promise.Promises.when;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.braledex.openig.tools.notifications.Notification;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link AmLink} wrapper that ensures that the set of given topics are processed by the underlying AmLink.
 * <p>The initial subscriptions are sent when the delegate AmLink completes its {@link #start()}.
 */
public class InitializedAmLink implements AmLink, AmLinkListener {

    private static final Logger logger = LoggerFactory.getLogger(InitializedAmLink.class);

    /** The set of topics to manage on start. Empty set means we're not interested by any topic. */
    private final Set<String> managedTopics = new HashSet<>();

    /**
     * Whether the AmLink is ready (start() has been called and has completed successfully).
     * Only a ready AmLink propagates disconnections.
     * @see #onDisconnection()
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    /** The parent listener for notifications and events. */
    private final AmLinkListener amLinkListener;

    /** The closed-forwarded Amlink. */
    private final AmLink delegate;

    /**
     * Creates a {@link InitializedAmLink} from a delegating AmLinkListener.
     * @param amLinkSupplier the {@link AmLinkSupplier} that builds the delegate {@link AmLink} wired to this
     *               instance.
     * @param initTopics Topics to manage at {@link #start()}, completes when the
     * {@link AmLink#subscribe(String) subscription} to all the topics succeed.
     * @param amLinkListener Delegating listener to act on when this AmLink wrapper notifies events.
     */
    InitializedAmLink(final AmLinkSupplier amLinkSupplier, final Set<String> initTopics, final AmLinkListener amLinkListener) {
        this.delegate = requireNonNull(amLinkSupplier.get(this));
        this.amLinkListener = requireNonNull(amLinkListener);
        // Copied, so later changes to the caller's set do not affect which topics are subscribed
        // on start.
        this.managedTopics.addAll(requireNonNull(initTopics));
    }

    /**
     * Start the process of delegating to {@link AmLink#start() delegate AmLink start} until the subscriptions have been
     * sent to AM.
     *
     * @return a {@link Promise} when this new AmLink is ready to use.
     */
    @Override
    public Promise<Void, Exception> start() {
        // ready is set only once the delegate started and every initial subscription succeeded. If
        // either fails, the start promise fails and ready stays false.
        return delegate.start()
                       .thenAsync(result -> sendInitSubscriptions())
                       .thenOnResult(result -> ready.set(true));
    }

    private Promise<Void, Exception> sendInitSubscriptions() {
        // when() fails as soon as one subscription fails; an empty topic set completes
        // immediately.
        return when(managedTopics.stream()
                                 .map(this::subscribe)
                                 .collect(Collectors.toList()))
                .thenDiscardResult()
                .thenOnResult(result -> logger.trace("Initial subscriptions succeeded"))
                .thenCatch(this::addErrorMessage)
                .thenCatchRuntimeException(this::addErrorMessage);
    }

    /**
     * Any failure, checked or runtime, is rethrown wrapped in the same IllegalStateException.
     */
    Void addErrorMessage(final Throwable throwable) throws Exception {
        throw new IllegalStateException("Failed to subscribe to initial topics", throwable);
    }

    /**
     * Delegates closing to underlying AmLink.
     *
     * @return a {@link Promise} to act when this new AmLink is closed.
     */
    @Override
    public Promise<Void, Exception> close() {
        // Cleared first, so a disconnection reported after close is not forwarded.
        ready.set(false);
        return delegate.close();
    }

    @Override
    public void onDisconnection() {
        // getAndSet forwards at most one disconnection per successful start. A link whose start
        // failed, or that was closed, reports nothing here.
        if (ready.getAndSet(false)) {
            amLinkListener.onDisconnection();
        }
    }

    @Override
    public void onNotification(final Notification notification) {
        amLinkListener.onNotification(notification);
    }

    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        return delegate.subscribe(topic);
    }

    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        return delegate.unsubscribe(topic);
    }

    /**
     * Creates an {@link AmLinkSupplier} that wraps the links built by the given supplier into
     * {@link InitializedAmLink} instances subscribing to the given topics on start.
     *
     * @param delegateSupplier the delegating {@link AmLinkSupplier}.
     * @param initTopics the set of topics to subscribe to on start.
     * @return {@link AmLinkSupplier}
     *
     * @see InitializedAmLink
     */
    public static AmLinkSupplier initializedAmLinkSupplier(AmLinkSupplier delegateSupplier, Set<String> initTopics) {
        return amLinkListener -> new InitializedAmLink(delegateSupplier, initTopics, amLinkListener);
    }
}
