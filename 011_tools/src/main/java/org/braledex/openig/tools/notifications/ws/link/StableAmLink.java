package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.braledex.openig.tools.notifications.Notification;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;

/**
 * An {@link AmLink} that can be used at once: subscribe and unsubscribe calls made before {@link #start()} has
 * succeeded are kept and sent, in order, once it has; they fail with the start failure if it fails, or when the
 * link is closed first.
 */
public final class StableAmLink implements AmLink, AmLinkListener.ResilientAmLinkListener {

    private final AmLinkListener.ResilientAmLinkListener amLinkListener;
    private final AmLink delegate;

    /** The calls made before start completed, or {@code null} once it has; guarded by this. */
    private List<Pending> pending = new ArrayList<>();

    private StableAmLink(final ResilientAmLinkSupplier delegateSupplier,
                         final AmLinkListener.ResilientAmLinkListener amLinkListener) {
        this.amLinkListener = requireNonNull(amLinkListener);
        this.delegate = requireNonNull(delegateSupplier.get(this));
    }

    @Override
    public Promise<Void, Exception> start() {
        return delegate.start()
                       .thenOnResult(ignored -> drain(null))
                       .thenOnException(this::drain)
                       .thenOnRuntimeException(this::drain);
    }

    /** Sends the kept calls, or fails them with the given failure. */
    private void drain(final Exception failure) {
        List<Pending> calls;
        do {
            synchronized (this) {
                calls = pending;
                pending = calls == null || calls.isEmpty() ? null : new ArrayList<>();
            }
            if (calls != null) {
                calls.forEach(call -> call.run(failure));
            }
        } while (calls != null && !calls.isEmpty());
    }

    @Override
    public Promise<Void, Exception> close() {
        drain(new IllegalStateException("AmLink closed before being started"));
        return delegate.close();
    }

    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        return whenStarted(link -> link.subscribe(topic));
    }

    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        return whenStarted(link -> link.unsubscribe(topic));
    }

    private Promise<Void, Exception> whenStarted(final Function<AmLink, Promise<Void, Exception>> call) {
        synchronized (this) {
            if (pending != null) {
                final Pending kept = new Pending(call);
                pending.add(kept);
                return kept.promise;
            }
        }
        return call.apply(delegate);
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

    /** A call kept until start completes. */
    private final class Pending {
        private final Function<AmLink, Promise<Void, Exception>> call;
        private final PromiseImpl<Void, Exception> promise = PromiseImpl.create();

        Pending(final Function<AmLink, Promise<Void, Exception>> call) {
            this.call = call;
        }

        void run(final Exception failure) {
            if (failure instanceof RuntimeException) {
                promise.handleRuntimeException((RuntimeException) failure);
            } else if (failure != null) {
                promise.handleException(failure);
            } else {
                call.apply(delegate).thenOnCompletion(promise);
            }
        }
    }

    /**
     * Creates a supplier of links usable before they are started.
     *
     * @param delegateSupplier builds the underlying link
     * @return a new {@link ResilientAmLinkSupplier}
     */
    public static ResilientAmLinkSupplier asSupplier(final ResilientAmLinkSupplier delegateSupplier) {
        return parent -> new StableAmLink(delegateSupplier, parent);
    }
}
