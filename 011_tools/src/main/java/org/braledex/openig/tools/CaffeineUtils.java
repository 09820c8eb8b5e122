package org.braledex.openig.tools;

import com.github.benmanes.caffeine.cache.AsyncCache;

import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This helper class has all the necessary methods to consistently manage the lookup entry invalidation
 * on the {@link AsyncCache}.
 */
public final class CaffeineUtils {

    private static final Logger logger = LoggerFactory.getLogger(CaffeineUtils.class);

    private CaffeineUtils() {
        // Do nothing here
    }

    /**
     * Invalidates the key {@code key} in {@code cache} when the promise {@code promise} is completed exceptionally.
     *
     * @param cache     The {@link AsyncCache} to be monitored for element invalidation.
     * @param promise   The {@link Promise} whose completion needs to be checked.
     * @param key       The entry key that is invalidated on promise completion.
     */
    public static <K, V, E extends Exception> Promise<V, E> invalidateEagerly(AsyncCache<K, V> cache,
                                                                              Promise<V, E> promise, K key) {
        // Only a promise that is still pending gets the invalidation callbacks. A promise that is
        // already done is returned as it is, so an already failed promise leaves its cache entry
        // in place here.
        if (!promise.isDone()) {
            return promise.thenOnException(e -> handleException(cache, key, e))
                                 .thenOnRuntimeException(re -> handleException(cache, key, re));
        }

        return promise;
    }

    private static <K, V> void handleException(AsyncCache<K, V> cache, K key, Exception e) {
        logger.trace("Pre-emptively invalidating the entry {} because of the following Exception", key, e);

        // An IllegalStateException from invalidation is only logged. The promise chain then still
        // carries the original failure to the caller.
        try {
            cache.synchronous().invalidate(key);
        } catch (IllegalStateException ex) {
            logger.trace("Pre-emptive entry invalidation failed because early promise completion", ex);
        }
    }
}
