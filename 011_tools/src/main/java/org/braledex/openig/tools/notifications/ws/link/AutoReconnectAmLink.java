package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;
import static org.braledex.util.promise.Promises.allDone;
import static org.braledex.util.promise.Promises.newExceptionPromise;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.openig.tools.notifications.Notification;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link AmLink} that automatically reconnects to AM.
 * <p>Whenever the connection of its underlying wrapped {@link AmLink} breaks, or a reconnection fails,
 * this component schedules a reconnection to the AM server after a given delay time.
 * Reconnection succeeds whenever a new underlying {@link AmLink#start() started AmLink} can be created.
 * <p>Once a reconnection succeeded, it then replays the write-ahead log to trigger all previous
 * pending requests.
 */
public class AutoReconnectAmLink implements AmLink, AmLinkListener {

    private static final Logger logger = LoggerFactory.getLogger(AutoReconnectAmLink.class);

    /** The Executor Service to use for future execution. */
    private final ScheduledExecutorService executorService;

    /** The set of registered topics to keep to the {@link AmLinkSupplierFromTopics}.
     * This set mutates only when the returned Promise of a subscription completes successfully.*/
    private final Set<String> managedTopics = ConcurrentHashMap.newKeySet();

    /** The not-yet acknowledged subscribe/un-subscribe to replay on reconnection. */
    private final Queue<WriteAheadLogEntry> writeAheadLog = new ConcurrentLinkedQueue<>();

    /** The AmLink supplier. */
    private final AmLinkSupplierFromTopics amLinkSupplier;

    /** The reconnection delay. */
    private final Duration reconnectionDelay;

    /** The parent listener for notifications and events. */
    private final ResilientAmLinkListener amLinkListener;

    /** The next scheduled reconnection task, if any. */
    private final AtomicReference<ScheduledFuture<?>> nextTry = new AtomicReference<>(null);

    /** Whether {@link #close()} has been called; no reconnection is attempted afterwards. */
    private volatile boolean closed;

    /**
     * The AmLink.
     */
    private final AtomicReference<AmLink> amLink;

    /**
     * Create a new AutoReconnectAmLink.
     *
     * @param reconnectionDelay
     *         The reconnection delay.
     * @param initialAmLinkSupplier
     *          {@link AmLink} supplier to use to connect initially
     * @param amLinkSupplier
     *         {@link AmLinkSupplier} to use to reconnect
     * @param executorService
     *         The Executor Service to use for future execution.
     * @param amLinkListener
     *         The parent listener for notifications and events to forward them to.
     */
    AutoReconnectAmLink(final Duration reconnectionDelay,
                        final AmLinkSupplier initialAmLinkSupplier,
                        final AmLinkSupplierFromTopics amLinkSupplier,
                        final ScheduledExecutorService executorService,
                        final ResilientAmLinkListener amLinkListener) {
        this.reconnectionDelay = requireNonNull(reconnectionDelay);
        this.amLinkListener = requireNonNull(amLinkListener);
        // The initial link reports to this instance, so its disconnections start the reconnection
        // cycle here rather than going straight to the parent listener.
        this.amLink = new AtomicReference<>(requireNonNull(initialAmLinkSupplier.get(this)));
        this.amLinkSupplier = requireNonNull(amLinkSupplier);
        this.executorService = requireNonNull(executorService);
    }

    /**
     * Starts the current underlying {@link AmLink}.
     *
     * @return a {@link Promise} to act when the remote AM peer has been reached with success.
     * @see AmLink#start()
     */
    @Override
    public Promise<Void, Exception> start() {
        return amLink.get().start();
    }

    /**
     * Stop this AmLink and cancel any scheduled reconnection attempt.
     *
     * @return a {@link Promise} to act when closed gracefully.
     */
    @Override
    public Promise<Void, Exception> close() {
        closed = true;
        // At this moment, the reconnection will never complete.
        ScheduledFuture<?> currentNextTry = nextTry.getAndSet(null);
        // getAndSet(null) lets only one caller cancel a pending attempt; cancel(true) also
        // interrupts a reconnect that is already running.
        if (currentNextTry != null) {
            currentNextTry.cancel(true);
        }
        // Only the current link is closed; a link being started by reconnect() has already
        // replaced it in amLink.
        return amLink.get().close();
    }

    /**
     * The underlying wrapped {@link AmLink} has been disconnected from AM peer.
     * The full process used to (re-)connect to AM will restart after a short delay.
     */
    @Override
    public void onDisconnection() {
        // Unbinding makes each pending entry ignore late outcomes from the dead link, such as
        // subscriptions failed by the disconnection. The entries stay in the log and their callers
        // keep waiting until they are replayed on the new link.
        writeAheadLog.forEach(WriteAheadLogEntry::unbind);
        amLinkListener.onDisconnection();
        logger.warn("AM Link disconnected, schedule a reconnection in {}", reconnectionDelay);
        scheduleConnectionRetry();
    }

    private void scheduleConnectionRetry() {
        if (closed) {
            return;
        }
        // Replaces any previous future, so close() only cancels the most recently scheduled
        // attempt.
        nextTry.set(
                executorService.schedule(this::reconnect,
                        reconnectionDelay.getValue(), reconnectionDelay.getUnit()));
    }

    /**
     * Forward the notification and notify the associated {@link AmLinkListener.ResilientAmLinkListener}.
     *
     * @param notification
     *         The parsed notification to manage.
     */
    @Override
    public void onNotification(Notification notification) {
        amLinkListener.onNotification(notification);
    }

    /**
     * Starts to replace the underlying {@link AmLink}.
     */
    private void reconnect() {
        if (closed) {
            return;
        }
        logger.debug("Trying to reconnect the AM link");
        // The new link is built from the topics acknowledged so far. The unmodifiable set is a
        // view, so it still reflects later changes to managedTopics.
        final AmLink newLink = amLinkSupplier.apply(Collections.unmodifiableSet(managedTopics)).get(this);
        // Published before start so that close() and new subscribe/unsubscribe calls target the
        // link being started, not the dead one.
        amLink.set(newLink);
        if (closed) {
            newLink.close();
            return;
        }
        // Replay runs only once the new link has started, and onReopen only once every replayed
        // entry has settled. A failure to start or to replay schedules another attempt.
        newLink.start()
               .thenOnResult(result -> logger.debug("Reconnected."))
               .thenAsync(result -> replayWriteAheadLog(newLink)
                                           .thenCatchAsync(e -> newExceptionPromise((Exception) e)))
               .thenOnResult(result -> amLinkListener.onReopen())
               .thenOnException(this::onReconnectionFailure)
               .thenOnRuntimeException(this::onReconnectionFailure);
    }

    // Invoked when the new link failed to start or to replay the write-ahead log: schedules another attempt.
    void onReconnectionFailure(Throwable throwable) {
        logger.warn("Failed to start the new connection. Will retry in {}", reconnectionDelay, throwable);
        scheduleConnectionRetry();
    }

    /**
     * Replays all previously subscribes/un-subscribes send over the new given {@link AmLink}.
     * @param amLink The new AmLink to send write-ahead logs to.
     * @return a {@link Promise} to act on when every write-ahead log entry has completed.
     */
    private Promise<Void, NeverThrowsException> replayWriteAheadLog(final AmLink amLink) {
        // Re-running an entry rebinds it to the new link, so only that link's outcome completes
        // the caller. Entries remove themselves from the queue as they complete, which the
        // concurrent queue's weakly consistent iteration tolerates.
        return allDone(writeAheadLog.stream()
                                    .map(entry -> {
                                        entry.runOn(amLink);
                                        return entry.endUserPromise();
                                    })
                                    .collect(Collectors.toList()));
    }

    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        // The topic enters managedTopics only after the peer acknowledges success. Later links are
        // built from this set, so a rejected subscription is never resubscribed automatically.
        final WriteAheadLogEntry entry = new WriteAheadLogEntry(link -> link.subscribe(topic),
                () -> managedTopics.add(topic));
        // The entry is logged before it runs. An immediate failure, such as a link that is not
        // ready, can then still remove it; otherwise it would stay in the log forever.
        writeAheadLog.add(entry);
        entry.runOn(amLink.get());
        return entry.endUserPromise();
    }

    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        final WriteAheadLogEntry entry = new WriteAheadLogEntry(link -> link.unsubscribe(topic),
                () -> managedTopics.remove(topic));
        writeAheadLog.add(entry);
        entry.runOn(amLink.get());
        return entry.endUserPromise();
    }

    /**
     * Transforms this AmLink component configuration into an AmLinkSupplier, ready to be used.
     *
     * @param reconnectDelay
     *         the amount of time to wait between disconnection and reconnection.
     * @param initialAmLinkSupplier
     *         The directly usable AmLink supplier, to connect to AM with.
     * @param amLinkSupplier
     *         The AmLink supplier used on reconnection.
     * @param executorService
     *         The Executor Service to use for future execution.
     * @return a new {@link ResilientAmLinkSupplier}.
     */
    public static ResilientAmLinkSupplier asSupplier(final Duration reconnectDelay,
                                                     final AmLinkSupplier initialAmLinkSupplier,
                                                     final AmLinkSupplierFromTopics amLinkSupplier,
                                                     final ScheduledExecutorService executorService) {
        // Each parent listener gets its own instance, with its own write-ahead log and topic set.
        return parentAmLink ->
                new AutoReconnectAmLink(reconnectDelay,
                        initialAmLinkSupplier,
                        amLinkSupplier,
                        executorService,
                        parentAmLink);
    }

    /**
     * Represents a Topic management request.
     * The {@link Function} is the action to execute and the {@link Runnable} is the action to run if the operation
     * was completed successfully by the remote peer.
     */
    private final class WriteAheadLogEntry {

        /** Subscription command to run. */
        private final Function<AmLink, Promise<Void, Exception>> command;

        /** Action to run on subscription successful acknowledgment. */
        private final Runnable actionOnSuccess;

        /** This promise completes when this entry has completed. */
        private final PromiseImpl<Void, Exception> callerPromise = PromiseImpl.create();

        /**
         * The {@link #command} invocation result.
         * Enables to keep track of the specific {@link #command}'s {@link Promise} that completes
         * this log's duty, when the {@link AmLink} used to execute changed.
         */
        private Promise<Void, Exception> boundPromise;

        private WriteAheadLogEntry(final Function<AmLink, Promise<Void, Exception>> command,
                                   final Runnable actionOnSuccess) {
            this.command = requireNonNull(command);
            this.actionOnSuccess = requireNonNull(actionOnSuccess);
        }

        /**
         * Execute the {@link #command} on a given {@link AmLink}.
         * Only the outcome of the promise still bound to this entry completes it.
         * @param amLink The new AmLink to send this command on.
         */
        void runOn(final AmLink amLink) {
            // boundPromise is assigned before the callbacks are attached. An already completed
            // promise runs them immediately, and ifBound must then find it bound.
            final Promise<Void, Exception> originalPromise = command.apply(amLink);
            boundPromise = originalPromise;
            // Outcomes of a promise that is no longer bound are ignored, because the entry is
            // waiting for a replay. A bound outcome removes the entry from the log and completes
            // the caller, for runtime failures too.
            originalPromise.thenOnResultOrException(() -> ifBound(originalPromise,
                                () -> writeAheadLog.remove(this)))
                           .thenOnResult(result -> ifBound(originalPromise, this::onSuccess))
                           .thenOnException(e -> ifBound(originalPromise, () -> callerPromise.handleException(e)))
                           .thenOnRuntimeException(re -> ifBound(originalPromise,
                                   () -> callerPromise.handleRuntimeException(re)));
        }

        /**
         * Act on the successful remote acknowledgement of the entry.
         */
        private void onSuccess() {
            // The topic set is updated before the caller is completed, so code reacting to the
            // caller's promise sees it.
            actionOnSuccess.run();
            callerPromise.handleResult(null);
        }

        private void ifBound(final Promise<Void, Exception> originalPromise, final Runnable action) {
            // Identity comparison: a promise from an earlier link, or any promise after unbind(),
            // never matches.
            if (originalPromise == boundPromise) {
                action.run();
            }
        }

        private void unbind() {
            boundPromise = null;
        }

        private Promise<Void, Exception> endUserPromise() {
            return callerPromise;
        }
    }

    /**
     * Builds an {@link AmLinkSupplier} from the set of topics to subscribe to.
     */
    @FunctionalInterface
    public interface AmLinkSupplierFromTopics extends Function<Set<String>, AmLinkSupplier> {
    }
}
