package org.braledex.openig.filter.oauth2;

import static java.time.Instant.ofEpochMilli;
import static java.time.temporal.ChronoUnit.NANOS;
import static java.util.Objects.requireNonNull;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static org.braledex.json.JsonValueFunctions.duration;
import static org.braledex.json.JsonValueFunctions.enumConstant;
import static org.braledex.openig.tools.FutureUtils.futureToPromise;
import static org.braledex.openig.tools.FutureUtils.promiseToFuture;
import static org.braledex.openig.util.JsonValues.optionalHeapObject;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.Closeables.closeSilently;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.github.benmanes.caffeine.cache.Ticker;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.io.Closeable;
import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;

import org.braledex.http.oauth2.AccessTokenException;
import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.tools.CaffeineUtils;
import org.braledex.openig.tools.CommonsMonitoringStatsCounter;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.am.Version;
import org.braledex.openig.tools.notifications.DisconnectionStrategy;
import org.braledex.openig.tools.notifications.Notification;
import org.braledex.openig.tools.notifications.NotificationService;
import org.braledex.openig.tools.notifications.NotificationService.Registration;
import org.braledex.openig.tools.notifications.Subscription;
import org.braledex.openig.tools.notifications.SubscriptionException;
import org.braledex.services.context.Context;
import org.braledex.util.Supplier;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link AccessTokenResolver} which caches access token info in memory using
 * the Caffeine Cache API. Access token info are evicted as soon as they expires,
 * following a per expiry policy.
 * <p>
 * Cached access token info are indexed in memory using content from the previously retrieved resolved access tokens.
 * These indexes are used to evict cached associated resolved access tokens when AM notifies
 * that an auth grant has been revoked or that a token has been revoked.
 */
public final class CaffeineCacheAccessTokenResolver implements AccessTokenResolver, Closeable {

    /** The notification topic for revoke token notifications. */
    @VisibleForTesting
    static final String REVOKE_TOKEN_TOPIC = "/oauth/revoke/token";
    /** The notification topic for revoke grant notifications. */
    @VisibleForTesting
    static final String REVOKE_GRANT_TOPIC = "/oauth/revoke/grant";
    /** The OAuth 2.0 grant authorization identifier field identifier. */
    @VisibleForTesting
    static final String AUTH_GRANT_ID = "authGrantId";
    /** The audit tracking identifier field identifier. */
    @VisibleForTesting
    static final String AUDIT_TRACKING_ID = "auditTrackingId";

    private static final Logger logger = LoggerFactory.getLogger(CaffeineCacheAccessTokenResolver.class);
    private final AccessTokenResolver delegate;
    private final AsyncCache<String, AccessTokenInfo> cache;
    private final IndexTable indexTable;
    private final Promise<Subscription, SubscriptionException> grantSubscription;
    private final Promise<Subscription, SubscriptionException> tokenSubscription;
    private final Promise<NotificationService.Registration, NeverThrowsException> registration;

    /**
     * Creates a new builder for making {@link CaffeineCacheAccessTokenResolver} instances.
     * Defaults are:
     * <ul>
     * <li>no {@link NotificationService}: caches will not be flushed on AM revoke notifications</li>
     * <li>{@link CaffeineCacheAccessTokenResolver.Builder#disconnectionStrategy(DisconnectionStrategy)} is set to
     * {@link DisconnectionStrategy#CLEAR_ON_DISCONNECT}
     * </ul>
     *
     * @param caffeine
     *            The Caffeine instance used to build the cache
     *            with parameters such as concurrency level and size
     * @param delegate
     *            The {@link AccessTokenResolver} to delegate the calls to on cache miss events
     * @param clock
     *            The {@link Clock} to determine time or evaluate expiration
     * @param defaultTimeout
     *            The default timeout to retain a value, if there is no ExpiresAt value is defined
     *            See {@link #tokenExpiry(Clock, long, Optional)}.
     * @param maximumTimeout
     *            Limit in time while to retain a value, used if its ExpiresAt value is greater than the limit.
     *            See {@link #tokenExpiry(Clock, long, Optional)}, an eventual {@code null} value will be interpreted
     *            as {@link Duration#UNLIMITED} and have no effect.
     * @return a new builder for {@link CaffeineCacheAccessTokenResolver} instances
     */
    public static Builder builder(final Caffeine<Object, Object> caffeine,
                                  final AccessTokenResolver delegate,
                                  final Clock clock,
                                  final Duration defaultTimeout,
                                  final Duration maximumTimeout) {
        return new Builder(caffeine, delegate, clock, defaultTimeout, maximumTimeout);
    }

    /**
     * Builds the {@link CaffeineCacheAccessTokenResolver} given the provided {@code builder}.
     *
     * @param builder the builder with which to build the instance.
     */
    private CaffeineCacheAccessTokenResolver(final Builder builder) {
        this.delegate = builder.delegate;
        // cache() must run before indexTable is read. It creates the index table on its first
        // call, so swapping these two lines would store null.
        this.cache = builder.cache();
        this.indexTable = builder.indexTable;
        this.grantSubscription = builder.grantSubscription;
        this.tokenSubscription = builder.tokenSubscription;
        this.registration = builder.registration;
    }

    @Override
    public Promise<AccessTokenInfo, AccessTokenException> resolve(Context context,
                                                                  Supplier<Request, IOException> request,
                                                                  String token) {
        BiFunction<String, Executor, CompletableFuture<AccessTokenInfo>> mappingFunction = (key, executor) -> {
            Promise<AccessTokenInfo, AccessTokenException> accessToken = resolveTokenCall(context,
                                                                                          request,
                                                                                          token,
                                                                                          key);
            return promiseToFuture(CaffeineUtils.invalidateEagerly(this.cache, accessToken, key));
        };

        // The cache key is the token string itself, because generateCacheId returns it unchanged.
        // Caffeine runs the mapping function at most once per absent key, so concurrent requests
        // for the same token share one delegate call and one future.
        return futureToPromise(cache.get(indexTable.generateCacheId(token), mappingFunction), AccessTokenException.class);
    }

    private Promise<AccessTokenInfo, AccessTokenException> resolveTokenCall(final Context context,
                                                                            final Supplier<Request, IOException> request,
                                                                            final String token,
                                                                            final String cacheId) {
        // Indexes are written in a then callback, so only a successful resolution gets indexed. A
        // failed delegate call leaves the index table untouched.
        return this.delegate.resolve(context, request, token)
                .then(accessTokenInfo -> this.indexTable.registerAccessTokenInfo(cacheId, accessTokenInfo));
    }

    /**
     * Creates the expiry instance responsible for assigning expiration time to cache entries.
     *
     * @param clock the {@link Clock} to get the current time.
     * @param defaultTimeoutInNanos the minimum value to retain an entry, if there is no ExpiresAt value is defined
     * @param maximumTimeoutInNanos limit in time while to retain a value, used if its ExpiresAt value is greater
     *                              than the limit.
     * @return the expiry to be used in the cache with
     * {@link Caffeine#expireAfter(Expiry)}.
     */
    @VisibleForTesting
    static Expiry<String, AccessTokenInfo> tokenExpiry(final Clock clock,
                                                       final long defaultTimeoutInNanos,
                                                       final Optional<Long> maximumTimeoutInNanos) {

        return new Expiry<String, AccessTokenInfo>() {

            // The result is a duration in nanoseconds, not a point in time. For example, a token
            // expiring 10 minutes from now with a 5 minute maximum gets 300_000_000_000 ns; with
            // no maximum it gets 600_000_000_000 ns.
            private long getMaxExpirationTime(final AccessTokenInfo accessTokenInfo) {
                final long expiresAt = accessTokenInfo.getExpiresAt();
                final Instant expiresOrDefault;
                // Long.MAX_VALUE marks a token with no expiry. It then lives defaultTimeout from
                // now, for example 60_000_000_000 ns for the "1 minute" heaplet default, still
                // capped by the maximum.
                if (expiresAt == Long.MAX_VALUE) { // no expiry available: use the default timeout
                    expiresOrDefault = clock.instant().plusNanos(defaultTimeoutInNanos);
                } else {
                    // Any other value is taken as epoch milliseconds.
                    expiresOrDefault = ofEpochMilli(expiresAt);
                }
                // The duration is measured with the Clock, while Caffeine counts it down with its
                // own ticker, so both need to advance together.
                long diff = NANOS.between(clock.instant(), expiresOrDefault);
                if (diff <= 0) { // no time left nor negative delay
                    // A zero duration makes the entry expire at once, so a token already past its
                    // expiry is not served from the cache on later lookups.
                    return 0;
                } else {
                    return maximumTimeoutInNanos.map(max -> Math.min(diff, max))
                            .orElse(diff);
                }
            }

            @Override
            public long expireAfterCreate(final String key,
                                          final AccessTokenInfo accessTokenInfo,
                                          final long currentTime) {
                return getMaxExpirationTime(accessTokenInfo);
            }

            @Override
            public long expireAfterUpdate(final String key,
                                          final AccessTokenInfo accessTokenInfo,
                                          final long currentTime,
                                          final long currentDuration) {
                // Expiry does not change on update event, thus no need to evaluate it
                return currentDuration;
            }

            @Override
            public long expireAfterRead(final String key,
                                        final AccessTokenInfo accessTokenInfo,
                                        final long currentTime,
                                        final long currentDuration) {
                // Expiry does not change on read event, thus no need to evaluate it
                return currentDuration;
            }
        };
    }

    @VisibleForTesting
    AsyncCache<String, AccessTokenInfo> getCache() {
        return cache;
    }

    @VisibleForTesting
    IndexTable getIndexTable() {
        return indexTable;
    }

    @Override
    public void close() {
        // Each unsubscribe runs only once its subscription promise has succeeded. The subscription
        // fields stay null when no notification service was set. Cached entries are not
        // invalidated; only the index maps are cleared.
        logger.trace("Cleaning up any subscriptions and token caches");
        if (grantSubscription != null) {
            grantSubscription.then(Subscription::unsubscribe);
        }
        if (tokenSubscription != null) {
            tokenSubscription.then(Subscription::unsubscribe);
        }
        if (registration != null) {
            registration.thenOnResult(Registration::unregister);
        }
        if (delegate instanceof Closeable) {
            closeSilently((Closeable) delegate);
        }
        indexTable.invalidateIndexCaches();
    }

    static class IndexTable {

        /**
         * Index for auditTrackingId (tracking accessTokenInfo entries).
         */
        private final BiMap<String, String> auditTrackingIdToCacheId = Maps.synchronizedBiMap(HashBiMap.create());
        /**
         * Index for authGrantId (for related cache entries).
         */
        private final SetMultimap<String, String> authGrantIdToCacheIds =
                Multimaps.synchronizedSetMultimap(MultimapBuilder.hashKeys().hashSetValues().build());

        private final Map<String, String> cacheIdToAuthGrantId = Collections.synchronizedMap(new HashMap<>());
        private final Object cachesUpdateLock = new Object();
        private AsyncCache<String, AccessTokenInfo> cache;

        private boolean notificationsEnabled;

        private void setCache(final AsyncCache<String, AccessTokenInfo> cache) {
            this.cache = cache;
        }

        private void notificationsEnabled() {
            notificationsEnabled = true;
        }

        @VisibleForTesting
        String generateCacheId(final String token) {
            // Only the hashCode of the token is logged, here and wherever a cache id is logged,
            // because the cache id is the raw token.
            logger.trace("Generating new cacheId {}", token.hashCode());
            return token;
        }

        /**
         * Callers remove the index entries before this runs. The resulting explicit removal is not
         * an eviction, so the removal listener leaves the indexes alone.
         */
        private synchronized void invalidateCacheIdInCaffeineCache(final String cacheId) {
            logger.trace("Invalidating cacheId {} in Caffeine cache", cacheId.hashCode());
            cache.synchronous().invalidate(cacheId);
            logger.trace("CacheId {} in Caffeine cache invalidated", cacheId.hashCode());
        }

        private synchronized void invalidateCacheIdsInCaffeineCache(final Set<String> cacheIds) {
            // A grant with no indexed tokens yields an empty set, and Caffeine is not called then.
            if(!cacheIds.isEmpty()) {
                logger.trace("Invalidating {} cacheId(s) in Caffeine cache", cacheIds.size());
                cache.synchronous().invalidateAll(cacheIds);
                logger.trace("{} cacheId(s) in Caffeine cache invalidated", cacheIds.size());
            }
        }

        private void invalidateAllCaches() {
            logger.trace("Invalidating all caches");
            // Holding the lock across both steps keeps registerAccessTokenInfo from adding index
            // entries between clearing the cache and clearing the indexes.
            synchronized (cachesUpdateLock) {
                cache.synchronous().invalidateAll();
                invalidateIndexCaches();
            }
            logger.trace("All caches invalidated");
        }

        /**
         * Caffeine entries are not touched here. This is used both by close and after a full cache
         * invalidation.
         */
        private void invalidateIndexCaches() {
            synchronized (cachesUpdateLock) {
                authGrantIdToCacheIds.clear();
                auditTrackingIdToCacheId.clear();
                cacheIdToAuthGrantId.clear();
            }
        }

        /**
         * The grant's cache ids are removed from all indexes before the Caffeine entries are
         * invalidated. A body without authGrantId gives a null key, which matches no entry, so
         * nothing is invalidated.
         */
        private void evictGrant(Notification notification) {
            logger.trace("Revoke grant notification from AM: {}", notification);
            // Remove all access tokens referencing the given authzGrantId
            invalidateCacheIdsInCaffeineCache(removeCacheIdsForAuthGrantId(notification.body()
                                                                                  .get(AUTH_GRANT_ID)
                                                                                  .asString()));

        }

        /**
         * Same order as evictGrant: unindex first, then invalidate. A body without auditTrackingId
         * matches nothing.
         */
        private void evictToken(Notification notification) {
            logger.trace("Revoke token notification from AM: {}", notification);
            // Remove access token referencing the given auditTrackingId
            removeCacheIdForAuditTrackingId(notification.body().get(AUDIT_TRACKING_ID).asString())
                    .ifPresent(this::invalidateCacheIdInCaffeineCache);
        }

        /**
         * Caffeine may pass a null value for a COLLECTED entry, hence the null check below.
         */
        private RemovalListener<String, AccessTokenInfo> removalListener() {
            // This is necessary to handle removal from the cache
            // that is performed internally by Caffeine cache (expiration, max size reached, garbage
            // collection, etc.)
            return (String cacheId, AccessTokenInfo accessTokenInfo, RemovalCause removalCause) -> {
                // Only RemovalCause.SIZE, RemovalCause.EXPIRED and RemovalCause.COLLECTED events
                if (notificationsEnabled && removalCause.wasEvicted() && accessTokenInfo != null) {
                    // Evicted entries are unindexed by their audit tracking id, or by their cache
                    // id when they have none. removeCacheIdForAuditTrackingId also drops the cache
                    // id from both grant maps.
                    getId(accessTokenInfo, AUDIT_TRACKING_ID).ifPresentOrElse(trackingId -> {
                        logger.trace("Removal event {} received from the cache for auditTrackingId {}",
                                     removalCause,
                                     trackingId);
                        // Remove linked cacheId if present
                        removeCacheIdForAuditTrackingId(trackingId.toString());
                    }, () -> {
                        synchronized (cachesUpdateLock) {
                            String grantId = this.cacheIdToAuthGrantId.remove(cacheId);
                            if (grantId != null) {
                                this.authGrantIdToCacheIds.remove(grantId, cacheId);
                            }
                        }
                    });
                }
            };
        }

        /**
         * This runs on the delegate's success path before the cached future completes, and the
         * returned value is what gets cached. An auditTrackingId is indexed only when an
         * authGrantId is also present, and removeCacheIdForAuditTrackingId relies on that.
         */
        private AccessTokenInfo registerAccessTokenInfo(final String cacheId,
                                                        final AccessTokenInfo accessTokenInfo) {
            if (notificationsEnabled) {
                // Indexing required from AccessTokenInfo to a cache identifier depending
                // on the authGrantId and the auditTrackingId values
                getId(accessTokenInfo, AUTH_GRANT_ID).ifPresent(grantId -> {
                    logger.trace("Mapping authGrantId {} to cacheId {}", grantId, cacheId.hashCode());
                    // The lock keeps the three maps consistent with each other. Each map is
                    // synchronized on its own, but that only covers single calls.
                    synchronized (cachesUpdateLock) {
                        this.authGrantIdToCacheIds.put(grantId.toString(), cacheId);
                        this.cacheIdToAuthGrantId.put(cacheId, grantId.toString());
                        getId(accessTokenInfo, AUDIT_TRACKING_ID).ifPresent(trackingId -> {
                            logger.trace("Mapping auditTrackingId {} to cacheId {}",
                                         trackingId,
                                         cacheId.hashCode());
                            // The bimap keeps tracking id and cache id one-to-one, which lets
                            // removeCacheIdsForAuthGrantId remove by cache id through the inverse
                            // view.
                            this.auditTrackingIdToCacheId.put(trackingId.toString(), cacheId);
                        });
                    }
                });
            }
            // The cache entry will be added after returning this value
            return accessTokenInfo;
        }

        private Set<String> removeCacheIdsForAuthGrantId(final String authGrantId) {
            logger.trace("Attempting to remove cacheId(s) for authGrantId {}", authGrantId);
            final Set<String> associatedCacheIds;
            synchronized (cachesUpdateLock) {
                // removeAll returns the removed cache ids. Each one is also dropped from the other
                // two maps, so no index keeps pointing at an entry that is about to be
                // invalidated.
                associatedCacheIds = this.authGrantIdToCacheIds.removeAll(authGrantId);
                associatedCacheIds.forEach(cacheId -> {
                    this.auditTrackingIdToCacheId.inverse().remove(cacheId);
                    this.cacheIdToAuthGrantId.remove(cacheId);
                    logger.trace("Removed cacheId {} for authGrantId {}", cacheId.hashCode(), authGrantId);
                });
            }
            logger.trace("Removed {} cacheId(s) for authGrantId {}", associatedCacheIds.size(), authGrantId);
            return associatedCacheIds;
        }

        private Optional<String> removeCacheIdForAuditTrackingId(final String auditTrackingId) {
            logger.trace("Attempting to remove cacheId for auditTrackingId {}", auditTrackingId);
            final Optional<String> associatedCacheId;
            synchronized (cachesUpdateLock) {
                associatedCacheId = Optional.ofNullable(this.auditTrackingIdToCacheId.remove(auditTrackingId));
                associatedCacheId.ifPresentOrElse(cacheId -> {
                    // cacheIdToAuthGrantId.remove returns the grant id, which locates the grant's
                    // set; removing from that live view updates the multimap. Tracking ids are
                    // only indexed together with a grant id, so a grant id is found here.
                    this.authGrantIdToCacheIds.get(this.cacheIdToAuthGrantId.remove(cacheId)).remove(cacheId);
                    logger.trace("Removed cacheId {} for auditTrackingId {}",
                                              cacheId.hashCode(),
                                              auditTrackingId);
                        },
                        () -> logger.trace("No cacheId associated with auditTrackingId {}", auditTrackingId));
            }
            return associatedCacheId;
        }

        private Optional<Object> getId(AccessTokenInfo accessTokenInfo, String idKey) {
            Optional<Object> id = Optional.ofNullable(accessTokenInfo.getInfo().get(idKey));
            if (id.isEmpty()) {
                logger.trace("No {} available in the provided accessTokenInfo", idKey);
            }
            return id;
        }

        @VisibleForTesting
        int totalSizes() {
            // Multimap size counts key-value pairs. One grant with two tokens that both carry
            // tracking ids gives 2 + 2 + 2 = 6.
            return auditTrackingIdToCacheId.size() + authGrantIdToCacheIds.size() + cacheIdToAuthGrantId.size();
        }

        @VisibleForTesting
        boolean containsAuditTrackingId(String auditTrackingId) {
            return auditTrackingIdToCacheId.containsKey(auditTrackingId);
        }

        @VisibleForTesting
        boolean containsAuthGrantId(String authGrantId) {
            return authGrantIdToCacheIds.containsKey(authGrantId);
        }

        @VisibleForTesting
        boolean isCacheIdMappedToAuthGrantId(String cacheId) {
            return cacheIdToAuthGrantId.containsKey(cacheId);
        }
    }

    @TypeInfo(CacheAccessTokenResolverTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        static final String CONFIG_AMSERVICE ="amService";
        static final String CONFIG_DEFAULT_TIMEOUT = "defaultTimeout";
        static final String CONFIG_DELEGATE = "delegate";
        static final String CONFIG_ENABLED = "enabled";
        static final String CONFIG_EXECUTOR = "executor";
        static final String CONFIG_MAXIMUM_SIZE = "maximumSize";
        static final String CONFIG_MAXIMUM_TIME_TO_CACHE = "maximumTimeToCache";
        static final String CONFIG_ON_NOTIFICATION_DISCONNECTION ="onNotificationDisconnection";

        static final boolean DEFAULT_ENABLED = true;
        static final String DEFAULT_TIMEOUT_DEFAULT = "1 minute";

        private CaffeineCacheAccessTokenResolver resolver;

        @Override
        public Object create() throws HeapException {
            Clock clock = heap.get("Clock", Clock.class);
            Ticker ticker = heap.get("Ticker", Ticker.class);
            AccessTokenResolver delegate = config.get(CONFIG_DELEGATE)
                    .as(requiredHeapObject(heap, AccessTokenResolver.class));
            boolean enabled = config.get(CONFIG_ENABLED)
                    .as(evaluatedWithHeapProperties())
                    .defaultTo(DEFAULT_ENABLED)
                    .asBoolean();
            // When disabled, the delegate is returned as is and resolver stays null, so no stats,
            // expiry or notifications apply.
            if (enabled) {
                final MeterRegistry registry = meterRegistryHolder();
                java.util.function.Supplier<StatsCounter> counterSupplier =
                        () -> new CommonsMonitoringStatsCounter(registry, "access_token");
                // The heap ticker drives Caffeine's expiry countdown, and stats are recorded under
                // "access_token".
                Caffeine<Object, Object> caffeine = Caffeine.newBuilder()
                                                            .recordStats(counterSupplier)
                                                            .ticker(ticker);
                // Used for tokens without an expiry
                Duration defaultTimeout = config.get(CONFIG_DEFAULT_TIMEOUT)
                        .as(evaluatedWithHeapProperties())
                        .defaultTo(DEFAULT_TIMEOUT_DEFAULT)
                        .as(duration());
                Duration maximumTimeToCache = config.get(CONFIG_MAXIMUM_TIME_TO_CACHE)
                        .as(evaluatedWithHeapProperties())
                        .as(duration());
                // A null value means no cap. Zero would cap every entry at 0 ns and expire it at
                // once.
                if (maximumTimeToCache != null && (maximumTimeToCache.isUnlimited() || maximumTimeToCache.isZero())) {
                    throw new HeapException("The max timeout value cannot be set to 'unlimited' or 'zero'");
                }
                AmService amService = config.get(CONFIG_AMSERVICE)
                                .as(optionalHeapObject(heap, AmService.class));
                JsonValue onNotificationDisconnection = config.get(CONFIG_ON_NOTIFICATION_DISCONNECTION)
                        .as(evaluatedWithHeapProperties());
                // The disconnection strategy only applies to AM notifications, so it has no
                // meaning without an amService.
                if (amService == null && onNotificationDisconnection.isNotNull()) {
                    throw new HeapException("An onNotificationDisconnection has been defined without also providing"
                                    + " an amService.");
                }
                // Optional executor used by the cache
                Optional.ofNullable(config.get(CONFIG_EXECUTOR)
                        .as(optionalHeapObject(heap, Executor.class)))
                        .ifPresent(caffeine::executor);
                // When maximumSize is absent, the cache is left without a size bound.
                Optional.ofNullable(config.get(CONFIG_MAXIMUM_SIZE)
                        .as(evaluatedWithHeapProperties())
                        .asLong())
                        .ifPresent(caffeine::maximumSize);
                Builder builder = CaffeineCacheAccessTokenResolver.builder(caffeine,
                                                                           delegate,
                                                                           clock,
                                                                           defaultTimeout,
                                                                           maximumTimeToCache);
                if (amService != null) {
                    // Warn when the AM version does not support token revoke notifications
                    final Version tokenNotificationVersion = Version.v(6, 5, 3);
                    if (amService.getVersion()
                                 .is(Version.lowerThan(tokenNotificationVersion))) {
                        logger.warn("The specified AM version of {} does not support token revocation "
                                            + " notifications, it should be at least version {}",
                                    amService.getVersion(),
                                    tokenNotificationVersion);
                    }
                    // If AM offers no notification service, indexing stays off and only expiry or
                    // size limits remove entries.
                    amService.getNotificationService()
                                    .ifPresent(notificationService -> builder
                                            .notificationService(notificationService)
                                            .disconnectionStrategy(onNotificationDisconnection.defaultTo(DisconnectionStrategy.CLEAR_ON_DISCONNECT.name()).as(enumConstant(DisconnectionStrategy.class))));
                }
                resolver = builder.build();
                return resolver;
            }
            logger.debug("AccessTokenResolver cache is disabled");
            return delegate;
        }

        @Override
        public void destroy() {
            closeSilently(resolver);
        }
    }

    public static final class Builder {

        private final Caffeine<Object, Object> caffeine;
        private final Clock clock;
        private final Duration defaultTimeout;
        private final Duration maximumTimeout;

        private AccessTokenResolver delegate;
        private AsyncCache<String, AccessTokenInfo> cache;
        private IndexTable indexTable;
        private NotificationService notificationService;
        private DisconnectionStrategy disconnectionStrategy = DisconnectionStrategy.CLEAR_ON_DISCONNECT;
        private Promise<Subscription, SubscriptionException> grantSubscription;
        private Promise<Subscription, SubscriptionException> tokenSubscription;
        private Promise<Registration, NeverThrowsException> registration;

        /**
         * Creates a new builder.
         *
         * @param caffeine
         *            The non-null Caffeine instance used to build the cache with parameters such
         *            as concurrency level and size
         * @param delegate
         *            The non-null {@link AccessTokenResolver} to delegate the calls to on cache miss events
         * @param clock
         *            The non-null {@link Clock} to determine time or evaluate expiration.
         *            The clock should be the same than the one used in the expiry strategy.
         * @param defaultTimeout
         *            the minimum value to retain an entry, if there is no ExpiresAt value is defined
         *            See {@link #tokenExpiry(Clock, long, Optional)}.
         * @param maximumTimeout
         *            limit in time while to retain a value, used if its ExpiresAt value is greater than the limit.
         *            See {@link #tokenExpiry(Clock, long, Optional)}, an eventual {@code null} value will be
         *            interpreted as {@link Duration#UNLIMITED} and have no effect.
         */
        public Builder(final Caffeine<Object, Object> caffeine,
                       final AccessTokenResolver delegate,
                       final Clock clock,
                       final Duration defaultTimeout,
                       final Duration maximumTimeout) {
            // Only maximumTimeout may be null, which means no cap.
            this.caffeine = requireNonNull(caffeine);
            this.delegate = requireNonNull(delegate);
            this.clock = requireNonNull(clock);
            this.defaultTimeout = requireNonNull(defaultTimeout);
            this.maximumTimeout = maximumTimeout;
        }

        /**
         * Sets the notification service to listen on so we invalidate
         * the cache when we detect token related events (i.e. revocation of consent).
         *
         * @param notificationService
         *              the notification service the cache will listen to and attach listeners to
         * @return this builder useful to chain method calls
         */
        public Builder notificationService(final NotificationService notificationService) {
            this.notificationService = requireNonNull(notificationService);
            return this;
        }

        /**
         * Sets the behaviour to to adopt when a disconnection from the notification service is issued.
         *
         * @param disconnectionStrategy the strategy to adopt
         * @return this builder useful to chain method calls
         * @see DisconnectionStrategy
         */
        public Builder disconnectionStrategy(final DisconnectionStrategy disconnectionStrategy) {
            this.disconnectionStrategy = requireNonNull(disconnectionStrategy);
            return this;
        }

        /**
         * Builds (if necessary) and returns a cache according to this builder.
         * <p>
         * Notice that if {@link CaffeineCacheAccessTokenResolver.Builder#notificationService(NotificationService)}
         * has been set, subscriptions will be attached to it
         * during the first call to this method.
         *
         * @return a cache when the method is called for the first time
         */
        public AsyncCache<String, AccessTokenInfo> cache() {
            // Later calls return the same cache, so resolvers built from one builder share the
            // cache, the index table and the subscriptions. The subscriptions are made only once.
            if (cache == null) {
                Optional<Long> maximumTimeoutNanos = Optional.ofNullable(maximumTimeout)
                        .map(timeout -> timeout.to(NANOSECONDS));
                indexTable = new IndexTable();
                // Caffeine rejects a second removalListener or expireAfter on the same builder,
                // and expireAfter cannot be combined with expireAfterWrite or expireAfterAccess.
                // The Caffeine instance passed in must therefore set none of these. The listener
                // has to be set here because it cannot be added once the cache is built.
                cache = caffeine.removalListener(indexTable.removalListener())
                        .expireAfter(tokenExpiry(requireNonNull(clock), requireNonNull(defaultTimeout).to(NANOSECONDS), maximumTimeoutNanos))
                        .buildAsync();
                // The index table needs the built cache for notification-driven invalidation, so
                // this must follow buildAsync.
                indexTable.setCache(cache);
                if (notificationService != null) {
                    // We start listening to notification from AM
                    grantSubscription = notificationService.subscribe(REVOKE_GRANT_TOPIC, indexTable::evictGrant);
                    tokenSubscription = notificationService.subscribe(REVOKE_TOKEN_TOPIC, indexTable::evictToken);
                    // Handling notification server disconnect
                    registration = notificationService.addConnectionEventListener(
                            DisconnectionStrategy.setup(disconnectionStrategy,
                                                        indexTable::invalidateAllCaches));
                    // Indexing and evicted-entry cleanup are skipped until this flag is set.
                    // Without a notification service nothing would ever read the indexes.
                    indexTable.notificationsEnabled();
                    logger.trace("Setup to listen for AM grant and token revoke notifications");
                }
            }
            return cache;
        }

        /**
         * Returns a new {@code CaffeineCacheAccessTokenResolver} built from the current state and
         * configuration of this builder.
         *
         * @return a new cache access token resolver
         */
        public CaffeineCacheAccessTokenResolver build() {
            return new CaffeineCacheAccessTokenResolver(this);
        }
    }
}
