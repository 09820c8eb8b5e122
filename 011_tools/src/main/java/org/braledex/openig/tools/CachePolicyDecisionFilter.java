package org.braledex.openig.tools;

import static org.braledex.openig.tools.notifications.DisconnectionStrategy.setup;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the answers of policy decision actions, keyed by the action and the JSON content of the request.
 * An answer is a list of decisions whose {@code ttl} is the epoch-millisecond time they expire at: it is kept
 * until the earliest of them (the default TTL if none has one), never longer than the maximum TTL. Only
 * successful answers are cached. Connection events clear the cache as the {@link DisconnectionStrategy} says;
 * no policy notification topic is subscribed to.
 */
public class CachePolicyDecisionFilter extends NotSupportedFilter implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(CachePolicyDecisionFilter.class);

    private final Cache<Key, Entry> cache;
    private final Clock clock;
    private final long defaultTtlMillis;
    private final long maximumTtlMillis;
    /** Null when no notification service was given. */
    private final Promise<NotificationService.Registration, NeverThrowsException> registration;

    /**
     * Constructs a new policy decision cache filter.
     *
     * @param cacheBuilder The {@link Caffeine} used to produce the underlying cache instance.
     * @param clock The clock used to determine the time of operations.
     * @param defaultTtl The default TTL of cache entries.
     * @param maximumTtl The maximum TTL of cache entries.
     * @param notificationService The service telling about connection events, may be null.
     * @param disconnectionStrategy The strategy to use when performing failure detection.
     */
    public CachePolicyDecisionFilter(final Caffeine<Object, Object> cacheBuilder,
                                     final Clock clock,
                                     final Duration defaultTtl,
                                     final Duration maximumTtl,
                                     final NotificationService notificationService,
                                     final DisconnectionStrategy disconnectionStrategy) {
        this.clock = clock;
        this.defaultTtlMillis = defaultTtl.to(TimeUnit.MILLISECONDS);
        this.maximumTtlMillis = maximumTtl.to(TimeUnit.MILLISECONDS);
        this.cache = cacheBuilder.expireAfter(new Expiry<Key, Entry>() {
            @Override
            public long expireAfterCreate(Key key, Entry entry, long currentTime) {
                return entry.ttlNanos();
            }

            @Override
            public long expireAfterUpdate(Key key, Entry entry, long currentTime, long currentDuration) {
                return entry.ttlNanos();
            }

            @Override
            public long expireAfterRead(Key key, Entry entry, long currentTime, long currentDuration) {
                return currentDuration;
            }
        }).build();
        registration = notificationService == null
                ? null
                : notificationService.addConnectionEventListener(setup(disconnectionStrategy, this::invalidate));
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(final Context context,
                                                                   final ActionRequest request,
                                                                   final RequestHandler next) {
        final Key key = new Key(request.getAction(), request.getContent().copy());
        final Entry cached = cache.getIfPresent(key);
        if (cached != null) {
            logger.trace("Policy decision found in cache for {}", key);
            return cached.response().asPromise();
        }
        return next.handleAction(context, request).thenOnResult(response -> {
            final long ttlMillis = ttlMillis(response.getJsonContent());
            if (ttlMillis > 0) {
                cache.put(key, new Entry(response, TimeUnit.MILLISECONDS.toNanos(ttlMillis)));
            }
        });
    }

    /** Returns how long the decisions may be kept: until the earliest ttl, else the default, at most the maximum. */
    private long ttlMillis(final JsonValue decisions) {
        long ttl = defaultTtlMillis;
        if (decisions.isList()) {
            final long now = clock.millis();
            boolean found = false;
            for (final JsonValue decision : decisions) {
                final JsonValue expiry = decision.get("ttl");
                if (expiry.isNotNull()) {
                    ttl = found ? Math.min(ttl, expiry.asLong() - now) : expiry.asLong() - now;
                    found = true;
                }
            }
        }
        return Math.min(ttl, maximumTtlMillis);
    }

    private void invalidate() {
        logger.trace("Invalidate the policy decision cache");
        cache.invalidateAll();
    }

    @Override
    public void close() {
        if (registration != null) {
            registration.thenOnResult(NotificationService.Registration::unregister);
        }
        invalidate();
    }

    /** The cache key: the action and the JSON content of the request. */
    private record Key(String action, JsonValue content) { }

    /** A cached answer and how long to keep it. */
    private record Entry(ActionResponse response, long ttlNanos) { }
}
