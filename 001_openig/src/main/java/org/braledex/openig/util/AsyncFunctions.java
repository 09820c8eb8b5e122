package org.braledex.openig.util;

import java.util.function.Function;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;

/**
 * Utility methods building {@link AsyncFunction}s.
 */
public final class AsyncFunctions {

    private AsyncFunctions() {
    }

    /**
     * Returns an async function running a task on a value and then giving back that value, once the task is done.
     *
     * @param task the task run on the value
     * @param <V> the type of the value
     * @param <E> the type of the exception of the task
     * @return the async function
     */
    public static <V, E extends Exception> AsyncFunction<V, V, E> asyncResultHandler(
            final Function<? super V, ? extends Promise<?, ? extends E>> task) {
        return value -> task.apply(value).then(ignored -> value);
    }
}
