/*
 * Proxy options that switch on the HTTP client's system proxy flag and clear any explicit proxy. A
 * single stateless instance is shared, and the heaplet returns it for every configuration.
 */
package org.braledex.openig.proxy;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Proxy options that use the system to automatically detect and sets up an HTTP proxy.
 */
public final class SystemProxyOptions implements ProxyOptions {

    /** Unique shared instance. */
    public static final SystemProxyOptions INSTANCE = new SystemProxyOptions();

    /**
     * Private so INSTANCE stays the only object of this class.
     */
    private SystemProxyOptions() {
    }

    @Override
    public Promise<Void, NeverThrowsException> configure(final Options options) {
        // Setting the flag and resetting OPTION_PROXY together keeps an explicit proxy left by
        // earlier options, such as CustomProxyOptions, from remaining in the options.
        options.set(HttpClientHandler.OPTION_PROXY_SYSTEM, true);
        options.reset(HttpClientHandler.OPTION_PROXY);
        // Completes at once, since nothing has to be looked up.
        return Promises.newVoidResultPromise();
    }

    /**
     * Heaplet creating a {@link SystemProxyOptions} object.
     */
    @TypeInfo(SystemProxyOptionsTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            return INSTANCE;
        }
    }
}
