package org.braledex.openig.tools.session;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.braledex.openig.tools.CaffeineUtils;
import org.braledex.openig.tools.FutureUtils;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an {@link AsyncCache async cache} supporting the get of the {@link SessionInfo Session infos} by
 * the SSO token (cache id).
 * <p>
 * You can't query the data from the cache by the session uid. Therefore the {@link IndexTable Index Table} is
 * caching the session uid mapped to the sso token. That way the table can be invalidated after the session is removed
 * for that session uid. It is also caching the sso token mapped to the cacheId. The cacheId is an identifier generated
 * per sso token.
 */
class SessionInfoCache {
    private static final Logger logger = LoggerFactory.getLogger(SessionInfoCache.class);

    /**
     * Number of seconds subtracted from the
     * {@link SessionInfo#getMaxIdleExpirationTime() MaxIdleExpirationTime of the SessionInfo}
     * when computing the cache expiry of a session with idle refresh enabled.
     */
    @VisibleForTesting
    static final int SESSION_IDLE_ALLOWANCE_SEC = 60;

    private final IndexTable indexTable;

    /** Under the hood, a mapping of generated cache id by the sso token. */
    private final AsyncCache<String, Optional<SessionInfo>> cache;

    private final SessionService sessionService;

    /**
     * The generator must give a distinct id per token. Both index maps are BiMaps, so binding an
     * id already held by another key throws IllegalArgumentException.
     */
    SessionInfoCache(final SessionService sessionService,
                                final Caffeine<Object, Object> caffeine,
                                final Supplier<String> generator,
                                final Clock clock,
                                final Duration maximumTimeout,
                                final boolean sessionIdleRefreshEnabled) {
        this.indexTable = new IndexTable(generator);
        this.sessionService = sessionService;
        // For any cause other than EXPLICIT, such as expiry, size eviction or replacement, the
        // index entries for the cacheId are dropped here. A later lookup for that token then
        // generates a fresh cacheId.
        this.cache = Reject.checkNotNull(caffeine)
                .expireAfter(sessionInfoExpiry(Reject.checkNotNull(clock), maximumTimeout, sessionIdleRefreshEnabled))
                .removalListener((cacheId, sessionInfo, cause) -> {
                    // Explicit invalidations have already cleaned up the index table
                    if (cause == RemovalCause.EXPLICIT) {
                        return;
                    }

                    logger.trace("Removal of the key {} cause: {}", cacheId, cause);
                    indexTable.deleteEntryByCacheId((String) cacheId);
                })
                .buildAsync();

    }

    /**
     * Returns the {@link SessionService session service} that will resolve any
     * cached {@link SessionInfo session info}.
     *
     * @return the {@link SessionService session service}
     */
    SessionService getSessionService() {
        return sessionService;
    }

    /**
     * Computes the cache expiry period based on the sessionService configuration and the given {@code clock}.
     *
     * @param clock
     *            The clock used to compute the expiry period
     * @param maximumTimeout
     *            The maximum timeout
     * @param sessionIdleRefreshEnabled
     *            Specifies that the session should be cached until its session idle timeout
     *            rather then until its session max time
     * @return The new expiry for this cache
     */
    @VisibleForTesting
    static Expiry<String, Optional<SessionInfo>> sessionInfoExpiry(final Clock clock,
                                                                   final Duration maximumTimeout,
                                                                   final boolean sessionIdleRefreshEnabled) {
        return new Expiry<String, Optional<SessionInfo>>() {
            // A null maximumTimeout means no cap. It is converted to nanoseconds once per Expiry.
            Optional<Long> maximumTimeoutNanos = Optional.ofNullable(maximumTimeout).map(v -> v.to(TimeUnit.NANOSECONDS));

            /**
             * Computes the expiration time.
             * Returns zero if the {@link SessionInfo info} is not present
             * or its expiration time has passed.
             *
             * @param sessionInfoOpt
             *         The new or updated sessionInfo optional
             * @return The remaining running duration in nanoseconds
             */
            private long getExpiryTime(Optional<SessionInfo> sessionInfoOpt) {
                // An empty Optional (no session found) gets expiry 0, so a negative lookup is not
                // kept and the next call queries the session service again.
                return sessionInfoOpt.map(sessionInfo -> {
                    if (sessionIdleRefreshEnabled) {
                        // Expires the entry 60 s before the idle deadline. Example: idle
                        // expiration at 12:30:00 with the clock at 12:00:00 gives 1740 s, that is
                        // 1,740,000,000,000 ns.
                        return getExpiryTime(sessionInfo.getMaxIdleExpirationTime().minusSeconds(SESSION_IDLE_ALLOWANCE_SEC));
                    } else {
                        return getExpiryTime(sessionInfo.getMaxSessionExpirationTime());
                    }
                })
                .orElse(0L);
            }

            private long getExpiryTime(Instant sessionInfoExpire) {
                // Throws ArithmeticException if the span does not fit in a long count of
                // nanoseconds, roughly 292 years.
                long diff = ChronoUnit.NANOS.between(clock.instant(), sessionInfoExpire);
                // An expiration now or in the past yields 0, so the entry expires at once.
                if (diff <= 0) {
                    return 0;
                }

                // Capped by maximumTimeout. Example: 2 h left and a 5 min timeout gives
                // 300,000,000,000 ns.
                return maximumTimeoutNanos
                    .map(timeout -> Math.min(diff, timeout))
                    .orElse(diff);
            }

            @Override
            public long expireAfterCreate(String cacheId, Optional<SessionInfo> sessionInfo, long currentTime) {
                long expireTime = getExpiryTime(sessionInfo);
                logger.trace("Expire after create for the cacheId: {} : {}", cacheId, expireTime);
                return expireTime;
            }

            @Override
            public long expireAfterUpdate(String cacheId, Optional<SessionInfo> sessionInfo,
                    long currentTime, long currentDuration) {

                long expireTime = getExpiryTime(sessionInfo);
                logger.trace("Expire after update for the cacheId: {} : {}", cacheId, expireTime);
                return expireTime;
            }

            // Reads never extend the lifetime; only create and update set it.
            @Override
            public long expireAfterRead(String cacheId, Optional<SessionInfo> sessionInfo,
                    long currentTime, long currentDuration) {
                return currentDuration;
            }
        };
    }

    /**
     * Fetches asynchronously the {@link SessionInfo session infos} for the given {@code ssoToken}.
     *
     * @param context
     *         the request context
     * @param ssoToken
     *         the sso token of which we want to get the session info
     * @return the {@link CompletableFuture} of the session info
     */
    CompletableFuture<Optional<SessionInfo>> getSessionInfo(Context context, String ssoToken) {
        // Get entry by SSO token or create a new one if the SSO token is absent from the index table
        BiFunction<String, Executor, CompletableFuture<Optional<SessionInfo>>>
                                mappingFunction = (id, executor) -> {
            // Runs only when the cacheId is absent; concurrent callers for the same cacheId share
            // the returned future.
            logger.trace("No SessionInfo found in cache for the SSO token {}", ssoToken);

            // The session uid is mapped only when the load succeeds and returns a session, which
            // is what evictBySessionUid depends on.
            Promise<Optional<SessionInfo>, SessionException> info =
                    sessionService.getSessionInfo(context, ssoToken)
                                  .thenOnResult(sessionInfoOpt -> sessionInfoOpt
                                           .ifPresent(sessionInfo -> mapSessionUidToSsoToken(ssoToken, sessionInfo)));

            return FutureUtils.promiseToFuture(CaffeineUtils.invalidateEagerly(cache, info, id));
        };

        // The cacheId must be registered before the loader runs, because mapSessionUidToSsoToken
        // only maps a session uid when the SSO token is already in the index table. The same token
        // keeps the same cacheId until its index entry is deleted.
        String cacheId = indexTable.getOrCreateCacheIdFromSsoToken(ssoToken);
        return cache.get(cacheId, mappingFunction);
    }

    private void mapSessionUidToSsoToken(String ssoToken, SessionInfo sessionInfo) {
        // Without this property the entry can only be removed by SSO token, by expiry or by the
        // removal listener.
        String suid = sessionInfo.getProperties().get("AMCtxId");
        if (suid == null) {
            logger.error("Session property {} was not found in SessionInfo, unable to map session to token", "AMCtxId");
        } else {
            indexTable.mapSessionUidToToken(suid, ssoToken);
        }
    }

    /**
     * Evicts the {@link SessionInfo session info} for the given {@code ssoToken}.
     *
     * @param ssoToken
     *         The SSO token whose associated {@link SessionInfo session info} shall be removed
     * @see SessionInfoCache#evictSessionInfo(String)
     * @see SessionInfoCache#evictBySessionUid(String)
     */
    void evictBySsoToken(final String ssoToken) {
        logger.trace("Evicting session info bound to SSO token: {}", ssoToken);
        // The index entry is removed before the cache entry. The invalidation that follows has
        // cause EXPLICIT, which the removal listener skips. An unknown token leaves the cache
        // untouched.
        indexTable.deleteEntryBySsoToken(ssoToken).ifPresent(this::evictSessionInfo);
    }

    /**
     * Evicts the {@link SessionInfo session info} for the given {@code sessionUid}.
     *
     * @param sessionUid
     *         The session UID whose associated {@link SessionInfo session info} shall be removed
     * @see SessionInfoCache#evictSessionInfo(String)
     * @see SessionInfoCache#evictBySsoToken(String)
     */
    void evictBySessionUid(final String sessionUid) {
        logger.trace("Evicting session info bound to sessionUid: {}", sessionUid);
        // Same order as evictBySsoToken. Only session uids recorded from a successful, non-empty
        // load can be found here.
        indexTable.deleteEntryBySessionUid(sessionUid).ifPresent(this::evictSessionInfo);
    }

    /**
     * Evicts the {@link SessionInfo session info} bound to the given {@code cacheId}.
     *
     * @param cacheId
     *            The cache ID whose associated {@link SessionInfo session info} shall be removed
     */
    private void evictSessionInfo(final String cacheId) {
        logger.trace("Evicting session info bound to cacheId: {}", cacheId);
        // A synchronous invalidation is reported with RemovalCause.EXPLICIT.
        cache.synchronous().invalidate(cacheId);
    }

    /**
     * Clears the inner caches.
     */
    void clear() {
        // The index entries are dropped first, then every cached entry is invalidated. cleanUp then
        // runs the cache's pending maintenance, such as expiring due entries.
        indexTable.clear();
        cache.synchronous().invalidateAll();
        cache.synchronous().cleanUp();
    }

    /**
     * An index table holding the mapping between the ssoToken, the sessionUid
     * and a generated identifier used as an internal cacheId that is internally used
     * to index the {@link SessionInfo session info} in the cache.
     */
    @VisibleForTesting
    static class IndexTable {
        /**
         * SSO token mapped to the cacheId that will identify
         * the session info in the {@link SessionInfoCache cache}.
         */
        private final BiMap<String, String> ssoTokenToCacheId = HashBiMap.create();

        /**
         * Session uid mapped to the cacheId that will identify
         * the session info in the {@link SessionInfoCache cache}.
         */
        private final BiMap<String, String> sessionUidToCacheId = HashBiMap.create();

        /**
         * Generator of cacheId.
         */
        private final Supplier<String> generator;

        IndexTable(Supplier<String> generator) {
            this.generator = generator;
        }

        /**
         * Gets or creates a cacheId for the specified SSO token.
         *
         * @param ssoToken
         *            the SSO token
         * @return The cacheId matching the specified SSO token
         */
        synchronized String getOrCreateCacheIdFromSsoToken(final String ssoToken) {
            // The generator is called only for a token without an id.
            String cacheId = ssoTokenToCacheId.computeIfAbsent(ssoToken, token -> generator.get());
            logger.trace("Mapping cacheId {} to SSO token {}", cacheId, ssoToken);
            return cacheId;
        }

        /**
         * Gets the cacheId matching to the specified SSO token.
         *
         * @param ssoToken
         *            the SSO token
         * @return Optional cacheId generated per sso token or empty optional if the cache does not know the specified
         *         SSO token.
         */
        @VisibleForTesting
        synchronized Optional<String> getCacheIdFromSsoToken(final String ssoToken) {
            // Locks are reentrant, so this is also called while mapSessionUidToToken holds the
            // lock.
            return Optional.ofNullable(ssoTokenToCacheId.get(ssoToken));
        }

        /**
         * Gets the cacheId matching to the specified session UID.
         *
         * @param sessionUid
         *            the session UID
         * @return Optional cacheId generated per sso token (which is the same as the specified session uid) or empty
         *         optional if the cache does not know the specified sessionUid.
         */
        @VisibleForTesting
        synchronized Optional<String> getCacheIdFromSessionUidIfPresent(String sessionUid) {
            return Optional.ofNullable(sessionUidToCacheId.get(sessionUid));
        }

        /**
         * Adds the mapping between the specified session UID and the specified SSO token.
         *
         * @param sessionUid
         *            the session UID
         * @param ssoToken
         *            the SSO token
         * @return the cacheId of the SSO token or empty Optional if the SSO token is not known
         */
        synchronized Optional<String> mapSessionUidToToken(final String sessionUid, final String ssoToken) {
            // If the token was deleted before the load finished, no mapping is added and the
            // result is empty.
            Optional<String> cacheId = getCacheIdFromSsoToken(ssoToken);
            cacheId.ifPresent(id -> {
                logger.trace("Mapping session UID {} to SSO token {} with cacheId {}", sessionUid, ssoToken, id);
                // If this cacheId is already bound to another session uid, put throws
                // IllegalArgumentException. Putting the same pair again changes nothing.
                sessionUidToCacheId.put(sessionUid, id);
            });

            return cacheId;
        }

        /**
         * Removes the mapping identified by the specified SSO token from the index tables and
         * returns the associated cacheId if mapped.
         *
         * @param ssoToken
         *            Identifier of the entry to remove from the cache
         * @return the associated cacheId or empty Optional if there was no entry for the specified SSO token
         */
        synchronized Optional<String> deleteEntryBySsoToken(final String ssoToken) {
            Optional<String> cacheId = Optional.ofNullable(ssoTokenToCacheId.remove(ssoToken));
            // Drops the reverse link so no session uid keeps pointing at a removed cacheId.
            cacheId.ifPresent(sessionUidToCacheId.inverse()::remove);

            return cacheId;
        }

        /**
         * Removes the entry identified by the specified session UID from the index tables.
         *
         * @param sessionUid
         *            Identifier of the entry to remove from the cache
         * @return the associated cacheId or empty Optional if there was no entry for the specified session UID
         */
        synchronized Optional<String> deleteEntryBySessionUid(final String sessionUid) {
            Optional<String> cacheId = Optional.ofNullable(sessionUidToCacheId.remove(sessionUid));
            // Drops the reverse link so no SSO token keeps pointing at a removed cacheId.
            cacheId.ifPresent(ssoTokenToCacheId.inverse()::remove);

            return cacheId;
        }

        /**
         * Deletes any entry identified by the specified cacheId from the index tables.
         *
         * @param cacheId
         *            Identifier of the entry to remove from the cache
         */
        synchronized void deleteEntryByCacheId(final String cacheId) {
            // Called from the removal listener. An unknown cacheId leaves both maps unchanged.
            ssoTokenToCacheId.inverse().remove(cacheId);
            sessionUidToCacheId.inverse().remove(cacheId);
        }

        /**
         * Clears the inner cache.
         */
        synchronized void clear() {
            ssoTokenToCacheId.clear();
            sessionUidToCacheId.clear();
        }
    }
}
