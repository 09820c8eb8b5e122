package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;
import static org.braledex.util.promise.Promises.newVoidResultPromise;

import java.util.HashMap;
import java.util.Map;

import org.braledex.openig.tools.notifications.Notification;
import org.braledex.util.promise.Promise;

/**
 * An {@link AmLink} that shares one subscription on the underlying link between all the subscribers of a topic:
 * the first subscribe of a topic is sent, the others share its outcome; only the last unsubscribe is sent.
 */
public final class TopicMultiplexerAmLink implements AmLink, AmLinkListener.ResilientAmLinkListener {

    private final AmLinkListener.ResilientAmLinkListener amLinkListener;
    private final AmLink delegate;

    /** The subscribers of each topic and the promise of its shared subscription; guarded by itself. */
    private final Map<String, Topic> topics = new HashMap<>();

    private TopicMultiplexerAmLink(final ResilientAmLinkSupplier delegateSupplier,
                                   final AmLinkListener.ResilientAmLinkListener amLinkListener) {
        this.amLinkListener = requireNonNull(amLinkListener);
        this.delegate = requireNonNull(delegateSupplier.get(this));
    }

    @Override
    public Promise<Void, Exception> start() {
        return delegate.start();
    }

    @Override
    public Promise<Void, Exception> close() {
        synchronized (topics) {
            topics.clear();
        }
        return delegate.close();
    }

    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        final Topic entry;
        synchronized (topics) {
            final Topic existing = topics.get(topic);
            if (existing != null) {
                existing.subscribers++;
                return existing.subscription;
            }
            entry = new Topic();
            topics.put(topic, entry);
            entry.subscription = delegate.subscribe(topic);
        }
        // A failed subscription is forgotten, so the next subscriber tries again.
        final Runnable forget = () -> {
            synchronized (topics) {
                topics.remove(topic, entry);
            }
        };
        return entry.subscription.thenOnException(e -> forget.run())
                                 .thenOnRuntimeException(e -> forget.run());
    }

    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        synchronized (topics) {
            final Topic existing = topics.get(topic);
            if (existing == null) {
                return newVoidResultPromise();
            }
            if (--existing.subscribers > 0) {
                return newVoidResultPromise();
            }
            topics.remove(topic);
        }
        return delegate.unsubscribe(topic);
    }

    @Override
    public void onReopen() {
        amLinkListener.onReopen();
    }

    @Override
    public void onNotification(final Notification notification) {
        amLinkListener.onNotification(notification);
    }

    @Override
    public void onDisconnection() {
        amLinkListener.onDisconnection();
    }

    /** The subscribers of a topic. */
    private static final class Topic {
        private int subscribers = 1;
        private Promise<Void, Exception> subscription;
    }

    /**
     * Creates a supplier of links multiplexing the topics over the links of the given supplier.
     *
     * @param delegateSupplier builds the underlying link
     * @return a new {@link ResilientAmLinkSupplier}
     */
    public static ResilientAmLinkSupplier asSupplier(final ResilientAmLinkSupplier delegateSupplier) {
        return parent -> new TopicMultiplexerAmLink(delegateSupplier, parent);
    }
}
