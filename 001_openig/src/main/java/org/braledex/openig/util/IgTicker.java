package org.braledex.openig.util;

import com.google.common.base.Ticker;

/**
 * The ticker of the gateway: the nanosecond time source read by the Guava stopwatches and the Caffeine caches
 * (heap object {@code Ticker}).
 */
public class IgTicker extends Ticker implements com.github.benmanes.caffeine.cache.Ticker {

    @Override
    public long read() {
        return System.nanoTime();
    }
}
