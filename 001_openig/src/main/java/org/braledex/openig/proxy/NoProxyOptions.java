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
 * Proxy options that disable the use of HTTP proxy.
 *
 * <p>Note it also disables the use of system proxy options.
 */
public final class NoProxyOptions implements ProxyOptions {

    /** Unique shared instance. */
    public static final NoProxyOptions INSTANCE = new NoProxyOptions();

    /**
     * The class has no state, so the shared INSTANCE is the only instance.
     */
    private NoProxyOptions() {
    }

    @Override
    public Promise<Void, NeverThrowsException> configure(final Options options) {
        // The explicit proxy is also reset, so options already set up by another ProxyOptions are
        // left with no proxy at all.
        options.set(HttpClientHandler.OPTION_PROXY_SYSTEM, false);
        options.reset(HttpClientHandler.OPTION_PROXY);
        return Promises.newVoidResultPromise();
    }

    /**
     * Heaplet creating a {@link NoProxyOptions} object.
     */
    @TypeInfo(NoProxyOptionsTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            // No configuration is read. Every heap object of this type is the same shared
            // instance.
            return INSTANCE;
        }
    }
}
