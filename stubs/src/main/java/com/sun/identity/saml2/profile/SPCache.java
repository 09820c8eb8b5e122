// Stand-in for the SAML library: the caches of the service provider.
package com.sun.identity.saml2.profile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The caches of the service provider. An entry is dropped after ten minutes.
 */
public final class SPCache {

    /** The relay states of the logout requests sent, by the ID sent as relay state. */
    public static final Map<String, CacheObject> relayStateHash = new ConcurrentHashMap<>();

    /** The requests sent and not yet answered: the entity ID of the identity provider, by request ID. */
    public static final Map<String, CacheObject> requestHash = new ConcurrentHashMap<>();

    private static final long LIFETIME = TimeUnit.MINUTES.toMillis(10);

    private SPCache() {
    }

    /**
     * Caches a value, dropping the entries that are too old.
     *
     * @param cache the cache
     * @param key the key
     * @param value the value
     */
    static void put(final Map<String, CacheObject> cache, final String key, final Object value) {
        final long oldest = System.currentTimeMillis() - LIFETIME;
        cache.values().removeIf(cached -> cached.getTime() < oldest);
        cache.put(key, new CacheObject(value));
    }

    /**
     * Removes a request from the cache of requests sent.
     *
     * @param requestId the request ID
     * @param idpEntityId the identity provider that must have been sent the request
     * @return whether the request was sent to this identity provider and is still pending
     */
    static boolean answered(final String requestId, final String idpEntityId) {
        final CacheObject request = requestId == null ? null : requestHash.remove(requestId);
        return request != null && request.getObject().equals(idpEntityId)
                && request.getTime() >= System.currentTimeMillis() - LIFETIME;
    }
}
