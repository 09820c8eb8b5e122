// Stand-in for the SAML library: ends the library's work.
package com.sun.identity.common;

import com.sun.identity.saml2.profile.SPCache;

/**
 * Ends the work of the library: forgets the requests and relay states still pending.
 */
public final class ShutdownManager {

    private static final ShutdownManager INSTANCE = new ShutdownManager();

    private ShutdownManager() {
    }

    /**
     * Returns the shutdown manager.
     *
     * @return the single instance
     */
    public static ShutdownManager getInstance() {
        return INSTANCE;
    }

    /** Clears the caches of the service provider; it can be called any number of times. */
    public void shutdown() {
        SPCache.requestHash.clear();
        SPCache.relayStateHash.clear();
    }
}
