package org.braledex.openig.tools;

import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Allows proxy-like configuration of the various components.
 */
public interface ProxyOptions {
    /**
     * The returned promise never fails, so it can only signal completion.
     */
    Promise<Void, NeverThrowsException> configure(Options options);
}
