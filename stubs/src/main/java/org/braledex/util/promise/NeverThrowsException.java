// Stand-in for the outside promise library: the checked exception type of promises that never fail.
package org.braledex.util.promise;

import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;

/**
 * The exception type of promises that never fail with a checked exception. It is unchecked, so that waiting
 * for such a promise needs no catch; it is never created.
 */
public final class NeverThrowsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }

    /**
     * Returns an exception function for promises that never throw; it is never called.
     *
     * @param <V> the result type
     * @param <E> the exception type
     * @return the function
     */
    public static <V, E extends Exception> Function<NeverThrowsException, V, E> neverThrown() {
        return e -> {
            throw new IllegalStateException("A NeverThrowsException was thrown", e);
        };
    }

    /**
     * Returns an async exception function for promises that never throw; it is never called.
     *
     * @param <V> the result type
     * @param <E> the exception type
     * @return the function
     */
    public static <V, E extends Exception> AsyncFunction<NeverThrowsException, V, E> neverThrownAsync() {
        return e -> {
            throw new IllegalStateException("A NeverThrowsException was thrown", e);
        };
    }
}
