package org.braledex.openig.tools;

import com.github.benmanes.caffeine.cache.AsyncCache;

import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for working with Caffeine caches.
 */
public final class CaffeineUtils {

    private static final Logger logger = LoggerFactory.getLogger(CaffeineUtils.class);

    private CaffeineUtils() { }

    /**
     * Creates a new {@link Promise} instance that chains the given promise, except that it
     * guarantees that the provided cache will not contain the provided key. This provides an
     * opportunity to invalidate cache entries that are known to be bad before the async completion
     * steps have a chance to process an errored promise.
     *
     * @param cache The cache to check and invalidate an entry in.
     * @param promise The promise to chain.
     * @param key The key to invalidate a cached version of.
     * @param <K> The cache key type.
     * @param <V> The cache value type.
     * @param <E> The promise exception type.
     * @return A new promise chained to the result of the provided promise, or the provided promise
     *         itself if already completed.
     */
    public static <K, V, E extends Exception> Promise<V, E> invalidateEagerly(final AsyncCache<K, V> cache,
                                                                              final Promise<V, E> promise,
                                                                              final K key) {
        // An already completed promise is returned unchanged, so no eager invalidation is attached
        // to it.
        if (!promise.isDone()) {
            // The callback is registered before any caller can add its own, so on failure the key
            // is invalidated before those later steps run.
            return promise.thenOnException(e -> {
                try {
                    cache.synchronous().invalidate(key);
                } catch (IllegalStateException ex) {
                    logger.trace("Pre-emptive entry invalidation failed because early promise completion", ex);
                }
            });
        }
        return promise;
    }
}
