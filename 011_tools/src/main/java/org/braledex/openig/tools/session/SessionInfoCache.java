package org.braledex.openig.tools.session;

import static java.lang.Math.min;
import static java.util.Objects.requireNonNull;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.braledex.openig.tools.CaffeineUtils;
import org.braledex.openig.tools.FutureUtils;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage a cache for a given {@link SessionService#getSessionInfo(Context, String)} function. Cache entries
 * ({@link SessionInfo}) are bound to AM SsoToken and will be evicted when AM session expires.
 * <p>
 * For single value lookup clients must use {@link #getSessionInfo(Context, String)}.
 */
class SessionInfoCache {

    private static final Logger logger = LoggerFactory.getLogger(SessionInfoCache.class);

    /**
     * The seconds allowed for the session idle before the cache entry is cleared.
     * Applies only if session idle refresh is enabled.
     */
    @VisibleForTesting
    static final int SESSION_IDLE_ALLOWANCE_SEC = 60;

    /** The caffeine cache. */
    private final AsyncCache<String, Optional<SessionInfo>> cache;

    /** Handle session with AM. */
    private final SessionService sessionService;

    /** Table aiding in requesting/invalidating SessionInfo. */
    private final IndexTable indexTable;

    /** A flag to set if we need to maintain a map session_uid -> cache_id. */
    private final boolean maintainSessionUidMapping;

    /**
     * Builds the async cache with a per-entry expiry taken from the session's own expiration
     * times. Non-explicit removals also clear the matching index rows.
     */
    SessionInfoCache(final SessionService sessionService,
                     final Caffeine<Object, Object> caffeine,
                     final Supplier<String> generator,
                     final Clock clock,
                     final Duration maximumTimeout,
                     final boolean sessionIdleRefreshEnabled,
                     final boolean maintainSessionUidMapping) {
        this.indexTable = new IndexTable(generator);
        this.sessionService = sessionService;
        this.cache = requireNonNull(caffeine)
                .expireAfter(sessionInfoExpiry(requireNonNull(clock), maximumTimeout, sessionIdleRefreshEnabled))
                .removalListener((cacheId, sessionInfoOptional, rc) -> {
                    // Explicit removals only come after the index rows were deleted first (see
                    // evictSessionInfo callers), so there is nothing left to clean up. Expiry and
                    // size evictions still leave rows that must go.
                    if (rc == RemovalCause.EXPLICIT) {
                        return;
                    }
                    logger.trace("Removal of the key {} cause: {}", cacheId, rc);
                    // The index keeps no reference to the removed value, so cleanup goes by cache
                    // id alone; it takes the index write lock.
                    indexTable.deleteEntryByCacheId(cacheId);
                })
                .buildAsync();
        this.maintainSessionUidMapping = maintainSessionUidMapping;
    }

    SessionService getSessionService() {
        return sessionService;
    }

    /**
     * Declare the expiry policy of {@link SessionInfo} entries.
     */
    @VisibleForTesting
    static Expiry<String, Optional<SessionInfo>> sessionInfoExpiry(Clock clock,
                                                                   Duration maximumTimeout,
                                                                   boolean sessionIdleRefreshEnabled) {
        // Creating or updating an entry sets its lifetime from the session; reading it does not.
        // An empty Optional gets lifetime 0, so a failed or absent lookup is not kept and the next
        // call asks AM again.
        return new Expiry<String, Optional<SessionInfo>>() {

            /**
             * Optional upper bound, in nanoseconds, applied to the expiry time of SessionInfo entries.
             */
            Optional<Long> maximumTimeoutNanos = Optional.ofNullable(maximumTimeout)
                    .map(v -> v.to(TimeUnit.NANOSECONDS));

            // Example with idle refresh on: max idle expiry at now + 5 min gives 4 min (the 60 s
            // allowance is taken off). A maximumTimeout of 2 min caps that at 2 min. If the idle
            // expiry is 60 s away or less, the result is 0.
            private long getExpiryTime(Optional<SessionInfo> sessionInfoOpt) {
                return sessionInfoOpt.map(sessionInfo -> {
                    if (sessionIdleRefreshEnabled) {
                        // return the time allowed before AM destroys the AM session
                        return getExpiryTime(sessionInfo.getMaxIdleExpirationTime()
                                .minusSeconds(SESSION_IDLE_ALLOWANCE_SEC));
                    }

                    return getExpiryTime(sessionInfo.getMaxSessionExpirationTime());

                }).orElse(0L);
            }

            private long getExpiryTime(Instant sessionInfoExpire) {
                long diff = ChronoUnit.NANOS.between(clock.instant(), sessionInfoExpire);

                // Expiry already reached or passed: the entry expires at once instead of getting a
                // negative duration.
                if (diff <= 0) {
                    return 0;
                }

                // When no maximumTimeout is configured, the session's own expiry is the only
                // bound.
                return maximumTimeoutNanos.map(timeout -> min(diff, timeout)).orElse(diff);
            }

            @Override
            public long expireAfterCreate(String cacheId,
                                          Optional<SessionInfo> sessionInfo,
                                          long currentTime) {

                long expireTime = getExpiryTime(sessionInfo);
                logger.trace("Expire after create for the cacheId: {} : {}", cacheId, expireTime);
                return expireTime;
            }

            @Override
            public long expireAfterUpdate(String cacheId,
                                          Optional<SessionInfo> sessionInfo,
                                          long currentTime,
                                          long currentDuration) {

                long expireTime = getExpiryTime(sessionInfo);
                logger.trace("Expire after update for the cacheId: {} : {}", cacheId, expireTime);
                return expireTime;
            }

            @Override
            public long expireAfterRead(String cacheId,
                                        Optional<SessionInfo> sessionInfo,
                                        long currentTime,
                                        long currentDuration) {
                // do not extend access time and do not change expiry
                return currentDuration;
            }
        };
    }

    /**
     * Retrieve SessionInfo from cache if exists and valid. Returns outcome as a future of an {@link Optional}
     * containing the {@link SessionInfo}, if one exists.
     *
     * <p>A {@link RuntimeException} raised while getting the session info results in an empty {@link Optional}.
     *
     * @param context The current context.
     * @param ssoToken The user SSO token.
     * @return An {@link Optional} of the cached session info entry.
     */
    CompletableFuture<Optional<SessionInfo>> getSessionInfo(Context context, String ssoToken) {
        /*
         * mapping for missingKey: when no cache entry exists for a SSO Token
         */
        final BiFunction<String, Executor, CompletableFuture<Optional<SessionInfo>>> mappingFunction = (id, executor) -> {
            // Runs only on a cache miss for this cache id. Concurrent callers for the same id
            // share the one future.
            logger.trace("No SessionInfo found in cache for the cacheId {}", id);

            // The session uid and universalId rows are registered only after AM answered. A
            // SessionException is not caught here and fails the returned future.
            final Promise<Optional<SessionInfo>, SessionException> info = sessionService.getSessionInfo(context,
                                                                                                        ssoToken)
                    .thenOnResult(sessionInfoOpt -> sessionInfoOpt.ifPresent(this::registerSessionInfo))
                    .thenCatchRuntimeException(runtimeException -> {
                        logger.warn("An error occurred while getting session info (AM offline?), returning an empty "
                                    + "response",
                                    runtimeException);
                        // just return empty optional to let the caller handling the cache miss behavior
                        return Optional.empty();
                    });
            return FutureUtils.promiseToFuture(CaffeineUtils.invalidateEagerly(cache, info, id));
        };

        // The SSO token row must exist before the lookup. registerSessionInfo finds the cache id
        // through it and registers nothing when it is missing.
        String cacheId = indexTable.getOrCreateCacheIdFromSsoToken(ssoToken);
        return cache.get(cacheId, mappingFunction);
    }

    private void registerSessionInfo(SessionInfo sessionInfo) {
        // With the mapping disabled, neither the sessionUid nor the universalId rows are filled.
        // evictBySessionUid and evictByUniversalId then find nothing.
        if (maintainSessionUidMapping) {
            String suid = sessionInfo.getProperties().get("AMCtxId");
            if (suid == null) {
                logger.error("Session property {} was not found in SessionInfo, unable to map session to token",
                             "AMCtxId");
            } else {
                indexTable.registerSessionInfo(sessionInfo);
            }
        }
    }

    void evictBySsoToken(String ssoToken) {
        logger.trace("Evicting session info bound to SSO token");
        // The index rows go first and the cache entry after. The invalidation is explicit, so the
        // removal listener skips a second cleanup.
        indexTable.deleteEntryBySsoToken(ssoToken)
                .ifPresent(this::evictSessionInfo);
    }

    void evictBySessionUid(String sessionUid) {
        // No-op when session uid mapping is disabled, since that index is never filled.
        if (maintainSessionUidMapping) {
            logger.trace("Evicting session info bound to sessionUid: {}", sessionUid);
            indexTable.deleteEntryBySessionUid(sessionUid)
                    .ifPresent(this::evictSessionInfo);
        }
    }

    void evictByUniversalId(String universalId) {
        // Works on a copy of the ids returned by the index, so it is not affected by rows deleted
        // meanwhile.
        Set<String> cachedIds = indexTable.deleteEntriesByUniversalId(universalId);
        cachedIds.forEach(this::evictSessionInfo);
        logger.trace("Evicted {} sessions info bound to universalId: {}", cachedIds.size(), universalId);
    }

    /**
     * Return {@code true} if maintaining a mapping for the provided AM session uid, {@code false} otherwise.
     *
     * @param sessionUid
     *         The AM session id.
     * @return {@code true} if maintaining a mapping for the provided session id, {@code false} otherwise.
     */
    @VisibleForTesting
    boolean sessionUidMappingExists(String sessionUid) {
        return indexTable.getCacheIdFromSessionUidIfPresent(sessionUid).isPresent();
    }

    /**
     * Get all cacheIds currently mapped to the provided universalId.
     *
     * @param universalId
     *         The universalId whose cacheId you want to find.
     * @return Cache Ids corresponding to the provided {@code universalId}.
     */
    @VisibleForTesting
    Set<String> getCacheIdsFromUniversalId(String universalId) {
        return indexTable.getCacheIdsFromUniversalId(universalId);
    }

    private void evictSessionInfo(String cacheId) {
        logger.trace("Evicting session info bound to cacheId: {}", cacheId);
        // Explicit cause: the removal listener returns early for this removal.
        cache.synchronous().invalidate(cacheId);
    }

    /**
     * Clears the cache.
     */
    void clear() {
        // The index entries are dropped first, then every cached entry is invalidated.
        indexTable.clear();
        cache.synchronous().invalidateAll();
        // performs the pending maintenance operations of the cache
        cache.synchronous().cleanUp();
    }

    /**
     * Four indexes kept consistent under one reentrant read/write lock. Methods holding the write
     * lock may call the read-locked getters, because a writer can also take the read lock. Taking
     * the write lock while holding only the read lock would block forever.
     */
    @VisibleForTesting
    static class IndexTable {

        // locks
        private final Lock writeLock;
        private final Lock readLock;

        // generator that will be used to generate the cache ids
        private final Supplier<String> generator;

        // our mappings/tables
        private final BiMap<String, String> ssoTokenToCacheId = HashBiMap.create();
        /**
         * Each cacheId is bound to at most one session uid. HashBiMap.put rejects a value already
         * held by a different key.
         */
        private final BiMap<String, String> sessionUidToCacheId = HashBiMap.create();
        private final SetMultimap<String, String> universalIdToCacheId = MultimapBuilder.hashKeys()
                .hashSetValues()
                .build();
        /**
         * Reverse of universalIdToCacheId, so deletion by cache id can find which universalId set
         * to update.
         */
        private final Map<String, String> cacheIdToUniversalId = new HashMap<>();

        @VisibleForTesting
        IndexTable(final Supplier<String> generator) {
            this.generator = generator;
            final ReadWriteLock lock = new ReentrantReadWriteLock();
            this.writeLock = lock.writeLock();
            this.readLock = lock.readLock();
        }

        /**
         * Retrieve an existing Cache ID corresponding to the provided SSO Token, or create one and index it.
         *
         * @param ssoToken
         *         The SSO Token for whom you want a Cache ID
         * @return Cache Id corresponding to the provided {@code ssoToken} (creates one if necessary).
         */
        @VisibleForTesting
        String getOrCreateCacheIdFromSsoToken(String ssoToken) {
            // Fast path under the read lock. The miss path re-checks with putIfAbsent under the
            // write lock, so two racing threads end up with the same id.
            Optional<String> cacheId = getCacheIdFromSsoToken(ssoToken);
            if (cacheId.isPresent()) {
                return cacheId.get();
            }

            // Generated outside the lock; if another thread wins the race this id is simply
            // discarded.
            String newCacheId = generator.get();
            writeLock.lock();
            try {
                String existingCacheId = ssoTokenToCacheId.putIfAbsent(ssoToken, newCacheId);
                if (existingCacheId != null) {
                    // another thread put an id now
                    return existingCacheId;
                }
            } finally {
                writeLock.unlock();
            }

            logger.trace("Mapping cacheId {} to SSO token", newCacheId);
            return newCacheId;
        }

        /**
         * Get cacheId mapped to the provided ssoToken, or empty Optional if not mapped.
         *
         * @param ssoToken
         *         The SSO token whose cacheId you want to find.
         * @return Cache Id corresponding to the provided ssoToken, if any.
         */
        @VisibleForTesting
        Optional<String> getCacheIdFromSsoToken(String ssoToken) {
            readLock.lock();
            try {
                return Optional.ofNullable(ssoTokenToCacheId.get(ssoToken));
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Get cacheId mapped to the provided sessionUid, or empty Optional if not mapped.
         *
         * @param sessionUid
         *         The sessionUid whose cacheId you want to find.
         * @return Cache Id corresponding to the provided sessionUid, if any.
         */
        @VisibleForTesting
        Optional<String> getCacheIdFromSessionUidIfPresent(String sessionUid) {
            readLock.lock();
            try {
                return Optional.ofNullable(sessionUidToCacheId.get(sessionUid));
            } finally {
                readLock.unlock();
            }
        }

        private Set<String> getCacheIdsFromUniversalId(String universalId) {
            readLock.lock();
            try {
                // Returns the multimap's live set view. It is never null and is empty for an
                // unknown universalId.
                return universalIdToCacheId.get(universalId);
            } finally {
                readLock.unlock();
            }
        }

        /**
         * Supplements the cacheId index table with the sessionUid -> cacheId and universalId -> cacheId mappings.
         * The cacheId is the one already mapped to the ssoToken of the provided session info, if any.
         *
         * @param sessionInfo
         *         The sessionInfo that will be registered.
         * @return Cache Id corresponding to the provided {@code sessionInfo.ssoToken}, if any.
         */
        @VisibleForTesting
        Optional<String> registerSessionInfo(SessionInfo sessionInfo) {
            // Get corresponding cacheId based on ssoToken, as that's the one maintained in the index (for other
            // mappings)
            // do not allow invalidations while writing in mapping.
            writeLock.lock();
            // Write lock held across lookup and inserts, so a concurrent delete cannot remove the
            // token row halfway through. Nothing is registered if the token row is already gone.
            Optional<String> cacheId;
            try {
                cacheId = getCacheIdFromSsoToken(sessionInfo.getSsoToken());
                cacheId.ifPresent(id -> {
                    String sessionUid = sessionInfo.getProperties().get("AMCtxId");
                    String universalId = sessionInfo.getUniversalId();
                    sessionUidToCacheId.put(sessionUid, id);
                    cacheIdToUniversalId.put(id, universalId);
                    universalIdToCacheId.put(universalId, id);
                });
            } finally {
                writeLock.unlock();
            }
            return cacheId;
        }

        /**
         * Find cacheId corresponding to the provided ssoToken, and if previously mapped, delete its entries.
         *
         * @param ssoToken
         *         The SSO token whose cacheId you want to find.
         * @return Cache Id corresponding to the provided ssoToken, if any.
         */
        @VisibleForTesting
        Optional<String> deleteEntryBySsoToken(String ssoToken) {
            // do not allow the concurrent access
            writeLock.lock();
            try {
                Optional<String> cacheId = getCacheIdFromSsoToken(ssoToken);
                cacheId.ifPresent(this::deleteEntryByCacheId);
                return cacheId;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Find cacheId corresponding to the provided sessionUid, and if previously mapped, delete its entries.
         *
         * @param sessionUid
         *         The sessionUid whose cacheId you want to find.
         * @return Cache Id corresponding to the provided sessionUid, if any.
         */
        @VisibleForTesting
        Optional<String> deleteEntryBySessionUid(String sessionUid) {
            // do not allow the concurrent access
            writeLock.lock();
            try {
                Optional<String> cacheId = getCacheIdFromSessionUidIfPresent(sessionUid);
                cacheId.ifPresent(this::deleteEntryByCacheId);
                return cacheId;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Delete the entries of all cacheIds corresponding to the provided universalId. This is done while holding
         * the write lock once, even if there are many entries to delete.
         *
         * @param universalId
         *         The universalId for which cached sessions will be removed from cache.
         * @return Cache Ids corresponding to the provided {@code universalId}.
         */
        @VisibleForTesting
        Set<String> deleteEntriesByUniversalId(String universalId) {
            writeLock.lock();
            try {
                // A copy is required: deleteEntryByCacheId removes from this same set, and
                // iterating the live view while changing it would fail.
                Set<String> cacheIds = new HashSet<>(getCacheIdsFromUniversalId(universalId));
                cacheIds.forEach(this::deleteEntryByCacheId);
                return cacheIds;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Delete all the entries associated with the provided cacheId.
         * @param cacheId
         *         The cacheId whose entries will be deleted.
         */
        @VisibleForTesting
        void deleteEntryByCacheId(String cacheId) {
            writeLock.lock();
            try {
                // BiMaps => needs to call inverse to use #remove().
                ssoTokenToCacheId.inverse().remove(cacheId);
                sessionUidToCacheId.inverse().remove(cacheId);
                // For a cache id never registered, universalId is null. The multimap then returns
                // an empty set and removeIf does nothing.
                String universalId = cacheIdToUniversalId.remove(cacheId);
                universalIdToCacheId.get(universalId).removeIf(cacheId::equals);
            } finally {
                writeLock.unlock();
            }
        }

        @VisibleForTesting
        void clear() {
            writeLock.lock();
            try {
                ssoTokenToCacheId.clear();
                sessionUidToCacheId.clear();
                universalIdToCacheId.clear();
                cacheIdToUniversalId.clear();
            } finally {
                writeLock.unlock();
            }
        }
    }

}
