package org.braledex.openig.util;

import org.braledex.util.AsyncFunction;

/**
 * Helpers building {@link AsyncFunction}s.
 */
public final class AsyncFunctions {

    private AsyncFunctions() {
    }

    /**
     * Returns a function that runs an asynchronous task on a value, then passes the value on once the task is
     * done.
     *
     * @param handler the task to run on the value
     * @param <V> the type of the value
     * @param <R> the type of the task's own result, dropped
     * @param <E> the exception that the task may throw
     * @return a function passing the value on once the task is done
     */
    public static <V, R, E extends Exception> AsyncFunction<V, V, E> asyncResultHandler(
            final AsyncFunction<? super V, R, E> handler) {
        return value -> handler.apply(value).then(ignored -> value);
    }
}
