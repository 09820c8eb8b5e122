package org.braledex.openig.session.cookie;

import java.io.Closeable;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braledex.openig.util.Randoms;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.generator.IdGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the tracked session in memory.
 * <p>
 *     It also takes care of deleting the idle sessions.
 * </p>
 */
public class LocalSessionStore implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(LocalSessionStore.class);

    private static final Duration DEFAULT_EVICTION_INTERVAL = Duration.of(1, ChronoUnit.MINUTES);

    private static final IdGenerator ID_GENERATOR = Randoms::generateSessionId;

    private final Map<String, TrackedSession> sessionMap = new ConcurrentHashMap<>();

    private final Duration idleTimeout;

    private final Clock clock;

    private final long evictionIntervalMs;

    private final ScheduledExecutorService executor;

    private volatile boolean closed;

    /**
     * Builds a new instance.
     *
     * @param idleTimeout
     *         The maximum amount of time to wait for another request from the client before
     *         invalidating a session.
     * @param clock
     *         The system clock.
     */
    public LocalSessionStore(final Duration idleTimeout, final Clock clock) {
        // This instance owns the single-thread executor created here, and close() shuts it down.
        this(idleTimeout, Executors.newSingleThreadScheduledExecutor(), clock, DEFAULT_EVICTION_INTERVAL);
    }

    /**
     * Builds a new instance, specifying the executor and the eviction interval.
     *
     * @param idleTimeout
     *         The maximum amount of time to wait for another request from the client before
     *         invalidating a session.
     * @param executorService
     *         The executor.
     * @param clock
     *         The system clock.
     * @param evictionInterval
     *         The eviction interval.
     */
    @VisibleForTesting
    LocalSessionStore(final Duration idleTimeout,
                      final ScheduledExecutorService executorService,
                      final Clock clock,
                      final Duration evictionInterval) {
        this.idleTimeout = Objects.requireNonNull(idleTimeout);
        this.clock = Objects.requireNonNull(clock);
        this.evictionIntervalMs = Objects.requireNonNull(evictionInterval).toMillis();

        this.executor = Objects.requireNonNull(executorService);
        // Each eviction run schedules the next one, one interval later. A session can stay in the
        // map up to one interval past its timeout. With a 30 min idle timeout and the 1 min
        // default, it is removed between 30 and 31 min after last use. getSession filters expired
        // entries, so callers never see that delay.
        scheduleNextEviction();
    }

    /**
     * Gets an existing session.
     *
     * @param sessionId
     *         The session id
     * @return An {@code Optional} session or empty.
     */
    public Optional<TrackedSession> getSession(final String sessionId) {
        checkNotClosed();
        if (sessionId == null) {
            return Optional.empty();
        }
        // Reading touches the stored session: copy() sets its lastUsed to now. A lookup alone
        // therefore extends the idle timeout, even if the session is never saved.
        return Optional.ofNullable(sessionMap.get(sessionId))
                       .filter(session -> !expired(session, clock.instant()))
                       // Only returns a copy of the session to be thread safe
                       .map(session -> session.copy(clock.instant()));
    }

    /**
     * Saves a session.
     *
     * @param session
     *         The session to save.
     */
    public void saveSession(final TrackedSession session) {
        checkNotClosed();

        if (session.id() == null) {
            // No id means the session is newly created.
            // Assigns an id to it, the first time only.
            session.id(ID_GENERATOR.generate());
        }
        // Replaces whatever is stored under this id, so when two requests save the same session
        // the last save wins.
        sessionMap.put(session.id(), session);
    }

    /**
     * Creates a new session.
     *
     * @return The new session
     */
    public TrackedSession createNewSession() {
        checkNotClosed();

        // ID is null for now.
        // It will be set the first time we save the session
        return new TrackedSession(clock.instant());
    }

    private void checkNotClosed() {
        if (closed) {
            throw new IllegalStateException("The session store has been closed");
        }
    }

    private void scheduleNextEviction() {
        if (!closed) {
            executor.schedule(this::timeoutSessions, evictionIntervalMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Deletes the sessions that are not used for a certain amount of time.
     */
    private void timeoutSessions() {
        try {
            logger.trace("Start the session eviction task.");
            final Instant now = clock.instant();
            sessionMap.values().removeIf(session -> expired(session, now));
        } finally {
            // In finally so that a failing run does not end the eviction chain.
            scheduleNextEviction();
        }
    }

    private boolean expired(final TrackedSession session, final Instant now) {
        // Strictly after: a session used at t with a 30 s timeout is still live at exactly t + 30
        // s.
        return now.isAfter(session.lastUsed().plus(idleTimeout));
    }

    @Override
    public void close() {
        // Set first so that later calls fail fast and no further eviction gets scheduled.
        closed = true;
        executor.shutdownNow();
        sessionMap.clear();
    }
}
