package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;
import static org.braledex.util.promise.Promises.newRuntimeExceptionPromise;
import static org.braledex.util.promise.Promises.newVoidResultPromise;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;

import org.braledex.openig.tools.notifications.Notification;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link AmLink} that replaces its underlying link by a new one at a fixed delay, without a gap: the new link
 * is built with the topics subscribed so far and started first, then it takes over and the old one is closed.
 * <p>A disconnection of the current link is forwarded to the parent listener and ends the renewals; so does
 * {@link #close()}, which also shuts the executor down (one executor serves one link).
 */
public final class PeriodicallyRenewedAmLink implements AmLink {

    private static final Logger logger = LoggerFactory.getLogger(PeriodicallyRenewedAmLink.class);

    private static final RuntimeException NOT_READY_EXCEPTION = new IllegalStateException("AmLink not ready");

    private final Duration renewalDelay;
    private final Function<Set<String>, AmLinkSupplier> amLinkSupplier;
    private final ScheduledExecutorService executorService;
    private final AmLinkListener amLinkListener;

    /** The topics acknowledged on the current link, given to the next one. */
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    private volatile Generation current;
    private volatile ScheduledFuture<?> nextRenewal;
    private volatile boolean stopped;

    private PeriodicallyRenewedAmLink(final Duration renewalDelay,
                                      final Function<Set<String>, AmLinkSupplier> amLinkSupplier,
                                      final ScheduledExecutorService executorService,
                                      final AmLinkListener amLinkListener) {
        this.renewalDelay = requireNonNull(renewalDelay);
        this.amLinkSupplier = requireNonNull(amLinkSupplier);
        this.executorService = requireNonNull(executorService);
        this.amLinkListener = requireNonNull(amLinkListener);
    }

    @Override
    public Promise<Void, Exception> start() {
        final Generation first = new Generation(Set.of());
        current = first;
        return first.amLink.start()
                           .thenOnResult(ignored -> scheduleRenewal())
                           .thenOnException(e -> stopRenewals())
                           .thenOnRuntimeException(e -> stopRenewals());
    }

    private synchronized void scheduleRenewal() {
        if (!stopped) {
            nextRenewal = executorService.schedule(this::renew, renewalDelay.getValue(), renewalDelay.getUnit());
        }
    }

    private void renew() {
        final Set<String> snapshot = new HashSet<>(topics);
        logger.debug("Renewing the AM link with topics {}", snapshot);
        final Generation next = new Generation(snapshot);
        next.amLink.start()
                   .thenOnResult(ignored -> takeOver(next, snapshot))
                   .thenOnException(e -> renewalFailed(next, e))
                   .thenOnRuntimeException(e -> renewalFailed(next, e));
    }

    private synchronized void takeOver(final Generation next, final Set<String> snapshot) {
        final Generation old = current;
        if (stopped || old == null || old.discarded) {
            // Closed or disconnected meanwhile: the new link is not wanted anymore.
            next.discard();
            return;
        }
        current = next;
        old.discard();
        // Topics (un)subscribed while the new link was starting.
        topics.stream().filter(topic -> !snapshot.contains(topic)).forEach(next.amLink::subscribe);
        snapshot.stream().filter(topic -> !topics.contains(topic)).forEach(next.amLink::unsubscribe);
        logger.debug("AM link renewed");
        scheduleRenewal();
    }

    private synchronized void acknowledged(final Generation link, final String topic, final boolean subscribed) {
        if (subscribed) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        final Generation now = current;
        if (now != link && !stopped) {
            if (subscribed) {
                now.amLink.subscribe(topic);
            } else {
                now.amLink.unsubscribe(topic);
            }
        }
    }

    private void renewalFailed(final Generation next, final Exception e) {
        logger.warn("Failed to renew the AM link, keeping the current one", e);
        next.discard();
        scheduleRenewal();
    }

    private synchronized void stopRenewals() {
        stopped = true;
        final ScheduledFuture<?> pending = nextRenewal;
        if (pending != null) {
            pending.cancel(false);
        }
        executorService.shutdown();
    }

    @Override
    public Promise<Void, Exception> close() {
        stopRenewals();
        final Generation link = current;
        if (link == null) {
            return newVoidResultPromise();
        }
        link.discarded = true;
        return link.amLink.close();
    }

    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        final Generation link = current;
        if (link == null) {
            return newRuntimeExceptionPromise(NOT_READY_EXCEPTION);
        }
        return link.amLink.subscribe(topic).thenOnResult(ignored -> acknowledged(link, topic, true));
    }

    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        final Generation link = current;
        if (link == null) {
            return newRuntimeExceptionPromise(NOT_READY_EXCEPTION);
        }
        return link.amLink.unsubscribe(topic).thenOnResult(ignored -> acknowledged(link, topic, false));
    }

    /**
     * One underlying link and the listener it reports to: events of a replaced link are dropped.
     */
    private final class Generation implements AmLinkListener {

        private final AmLink amLink;
        private volatile boolean discarded;

        Generation(final Set<String> initTopics) {
            amLink = requireNonNull(amLinkSupplier.apply(initTopics).get(this));
        }

        void discard() {
            discarded = true;
            amLink.close()
                  .thenOnException(e -> logger.trace("Failed to close a replaced AM link", e))
                  .thenOnRuntimeException(e -> logger.trace("Failed to close a replaced AM link", e));
        }

        @Override
        public void onNotification(final Notification notification) {
            if (!discarded) {
                amLinkListener.onNotification(notification);
            }
        }

        @Override
        public void onDisconnection() {
            if (!discarded && current == this) {
                discarded = true;
                stopRenewals();
                amLinkListener.onDisconnection();
            }
        }
    }

    /**
     * Creates a supplier of links renewed every {@code renewalDelay}.
     *
     * @param renewalDelay the delay between two renewals
     * @param amLinkSupplier builds an underlying link that subscribes to the given topics when started
     * @param executorService schedules the renewals; it is shut down when the link is closed or disconnected
     * @return a new {@link AmLinkSupplier}
     */
    public static AmLinkSupplier periodicallyRenewedAmLinkSupplier(
            final Duration renewalDelay,
            final Function<Set<String>, AmLinkSupplier> amLinkSupplier,
            final ScheduledExecutorService executorService) {
        return parent -> new PeriodicallyRenewedAmLink(renewalDelay, amLinkSupplier, executorService, parent);
    }
}
