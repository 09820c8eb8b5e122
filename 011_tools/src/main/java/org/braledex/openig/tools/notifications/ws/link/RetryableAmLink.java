package org.braledex.openig.tools.notifications.ws.link;

import static java.util.Objects.requireNonNull;
import static org.braledex.util.promise.Promises.newRuntimeExceptionPromise;
import static org.braledex.util.promise.Promises.newVoidResultPromise;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;

import org.braledex.openig.tools.authentication.AuthenticationException;
import org.braledex.openig.tools.authentication.SsoToken;
import org.braledex.openig.tools.authentication.chf.AsyncRefreshableSupplier;
import org.braledex.openig.tools.notifications.Notification;
import org.braledex.openig.tools.notifications.ws.Throwables;
import org.braledex.services.TransactionId;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.services.context.TransactionIdContext;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link AmLink} whose {@link #start()} tries to start a new underlying link, built for the agent's SSO token,
 * until one succeeds: after a failure it waits for the retry delay and tries again, as many times as allowed.
 * <p>When an attempt fails with an {@link AuthenticationException} (AM refused the token during the handshake,
 * or no token could be had), the next attempt asks the token provider for a fresh token.
 * <p>Once started, the events of the underlying link are forwarded to the parent listener.
 */
public final class RetryableAmLink implements AmLink {

    private static final Logger logger = LoggerFactory.getLogger(RetryableAmLink.class);

    /** Returned to subscribe and unsubscribe calls made while no underlying link is started. */
    private static final RuntimeException NOT_READY_EXCEPTION = new IllegalStateException("AmLink not ready");

    private final boolean limitedAttempts;
    private final int maxAttempts;
    private final Duration retryDelay;
    private final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider;
    private final AmLinkSupplierFromToken amLinkSupplier;
    private final ScheduledExecutorService executorService;
    private final AmLinkListener amLinkListener;

    /** The started underlying link, or {@code null} before start, after close or after a disconnection. */
    private volatile Attempt current;
    /** The pending retry, if any. */
    private volatile ScheduledFuture<?> nextTry;
    /** The promise that the pending retry completes, if any. */
    private volatile PromiseImpl<Void, Exception> nextTryStarted;
    private volatile boolean closed;

    private RetryableAmLink(final boolean limitedAttempts,
                            final int maxAttempts,
                            final Duration retryDelay,
                            final AsyncRefreshableSupplier<SsoToken, AuthenticationException> tokenProvider,
                            final AmLinkSupplierFromToken amLinkSupplier,
                            final ScheduledExecutorService executorService,
                            final AmLinkListener amLinkListener) {
        this.limitedAttempts = limitedAttempts;
        this.maxAttempts = Math.max(1, maxAttempts);
        this.retryDelay = requireNonNull(retryDelay);
        this.tokenProvider = requireNonNull(tokenProvider);
        this.amLinkSupplier = requireNonNull(amLinkSupplier);
        this.executorService = requireNonNull(executorService);
        this.amLinkListener = requireNonNull(amLinkListener);
    }

    /**
     * Tries to start an underlying link until one succeeds or no attempt is left.
     *
     * @return a promise completed once an underlying link has started, or failed with the last attempt's failure
     */
    @Override
    public Promise<Void, Exception> start() {
        final PromiseImpl<Void, Exception> started = PromiseImpl.create();
        attempt(1, false, started);
        return started;
    }

    private void attempt(final int attempt, final boolean refreshToken, final PromiseImpl<Void, Exception> started) {
        if (closed) {
            started.handleRuntimeException(new IllegalStateException("AmLink closed"));
            return;
        }
        logger.debug("Connecting the AM link, attempt {}", attempt);
        final Context context = new TransactionIdContext(new RootContext(), new TransactionId());
        final Attempt link = new Attempt();
        (refreshToken ? tokenProvider.refresh(context) : tokenProvider.get(context))
                .thenAsync(link::start, e -> Promises.<Void, Exception>newExceptionPromise(e))
                .thenOnResult(ignored -> {
                    if (closed) {
                        link.discard();
                        started.handleRuntimeException(new IllegalStateException("AmLink closed"));
                        return;
                    }
                    current = link;
                    started.handleResult(null);
                })
                .thenOnException(e -> retry(attempt, e, link, started))
                .thenOnRuntimeException(e -> retry(attempt, e, link, started));
    }

    private void retry(final int attempt,
                       final Exception failure,
                       final Attempt link,
                       final PromiseImpl<Void, Exception> started) {
        link.discard();
        if (closed || (limitedAttempts && attempt >= maxAttempts)) {
            logger.warn("Failed to connect the AM link after {} attempt(s)", attempt, failure);
            if (failure instanceof RuntimeException) {
                started.handleRuntimeException((RuntimeException) failure);
            } else {
                started.handleException(failure);
            }
            return;
        }
        final boolean refreshToken = Throwables.find(failure, AuthenticationException.class).isPresent();
        logger.warn("Failed to connect the AM link (attempt {}), retrying in {}", attempt, retryDelay, failure);
        nextTryStarted = started;
        nextTry = executorService.schedule(() -> attempt(attempt + 1, refreshToken, started),
                                           retryDelay.getValue(), retryDelay.getUnit());
    }

    @Override
    public Promise<Void, Exception> close() {
        closed = true;
        final ScheduledFuture<?> pending = nextTry;
        if (pending != null && pending.cancel(false)) {
            nextTryStarted.handleRuntimeException(new IllegalStateException("AmLink closed"));
        }
        final Attempt link = current;
        current = null;
        if (link == null) {
            return newVoidResultPromise();
        }
        link.discarded = true;
        return link.amLink.close();
    }

    @Override
    public Promise<Void, Exception> subscribe(final String topic) {
        final Attempt link = current;
        return link == null ? newRuntimeExceptionPromise(NOT_READY_EXCEPTION) : link.amLink.subscribe(topic);
    }

    @Override
    public Promise<Void, Exception> unsubscribe(final String topic) {
        final Attempt link = current;
        return link == null ? newRuntimeExceptionPromise(NOT_READY_EXCEPTION) : link.amLink.unsubscribe(topic);
    }

    /**
     * One underlying link and the listener it reports to: events of a discarded link are dropped.
     */
    private final class Attempt implements AmLinkListener {

        private AmLink amLink;
        private volatile boolean discarded;

        Promise<Void, Exception> start(final SsoToken token) {
            amLink = requireNonNull(amLinkSupplier.apply(token).get(this));
            return amLink.start();
        }

        /** Drops the events of this link and closes it. */
        void discard() {
            discarded = true;
            if (amLink != null) {
                amLink.close()
                      .thenOnException(e -> logger.trace("Failed to close an AM link", e))
                      .thenOnRuntimeException(e -> logger.trace("Failed to close an AM link", e));
            }
        }

        @Override
        public void onNotification(final Notification notification) {
            if (!discarded) {
                amLinkListener.onNotification(notification);
            }
        }

        @Override
        public void onDisconnection() {
            if (!discarded) {
                discarded = true;
                if (current == this) {
                    current = null;
                }
                amLinkListener.onDisconnection();
            }
        }
    }

    /**
     * Creates a supplier of links that try to connect at most {@code initialConnectionAttempts} times when
     * {@code limitedAttempts} is {@code true}, and until they succeed otherwise.
     *
     * @param limitedAttempts whether the number of attempts is limited
     * @param initialConnectionAttempts the maximum number of attempts, when limited
     * @param reconnectDelay the delay between two attempts
     * @param tokenProvider gives the SSO token each underlying link connects with
     * @param amLinkSupplier builds the underlying link for a token
     * @param executorService schedules the retries
     * @return a new {@link AmLinkSupplier}
     */
    public static AmLinkSupplier asSupplier(final boolean limitedAttempts,
                                            final int initialConnectionAttempts,
                                            final Duration reconnectDelay,
                                            final AsyncRefreshableSupplier<SsoToken, AuthenticationException>
                                                    tokenProvider,
                                            final AmLinkSupplierFromToken amLinkSupplier,
                                            final ScheduledExecutorService executorService) {
        return parent -> new RetryableAmLink(limitedAttempts, initialConnectionAttempts, reconnectDelay,
                                             tokenProvider, amLinkSupplier, executorService, parent);
    }

    /**
     * Creates a supplier of links that try to connect until they succeed.
     *
     * @param reconnectDelay the delay between two attempts
     * @param tokenProvider gives the SSO token each underlying link connects with
     * @param amLinkSupplier builds the underlying link for a token
     * @param executorService schedules the retries
     * @return a new {@link AmLinkSupplier}
     */
    public static AmLinkSupplier asInfiniteRetrySupplier(final Duration reconnectDelay,
                                                         final AsyncRefreshableSupplier<SsoToken,
                                                                 AuthenticationException> tokenProvider,
                                                         final AmLinkSupplierFromToken amLinkSupplier,
                                                         final ScheduledExecutorService executorService) {
        return asSupplier(false, 0, reconnectDelay, tokenProvider, amLinkSupplier, executorService);
    }

    /**
     * Builds an {@link AmLinkSupplier} from the SSO token the link connects with.
     */
    @FunctionalInterface
    public interface AmLinkSupplierFromToken extends Function<SsoToken, AmLinkSupplier> {
    }
}
