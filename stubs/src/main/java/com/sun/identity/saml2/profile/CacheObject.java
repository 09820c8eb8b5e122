// Stand-in for the SAML library: a cached value.
package com.sun.identity.saml2.profile;

/**
 * A value kept in a cache, with the time it was put there.
 */
public class CacheObject {

    private final Object object;
    private final long time = System.currentTimeMillis();

    /**
     * Creates the cached value.
     *
     * @param object the value
     */
    public CacheObject(final Object object) {
        this.object = object;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public Object getObject() {
        return object;
    }

    /**
     * Returns when the value was cached.
     *
     * @return the time in milliseconds since the epoch
     */
    public long getTime() {
        return time;
    }
}
