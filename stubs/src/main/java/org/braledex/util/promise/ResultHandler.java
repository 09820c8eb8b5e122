// Stand-in for the outside promise library: receives the result of a promise.
package org.braledex.util.promise;

/**
 * Receives the result of a promise.
 *
 * @param <V> the type of the result
 */
@FunctionalInterface
public interface ResultHandler<V> {

    /**
     * Called with the result.
     *
     * @param result the result
     */
    void handleResult(V result);
}
