package org.braledex.openig.util;

import java.util.Objects;
import java.util.function.Consumer;

import org.braledex.util.promise.ResultHandler;

/**
 * Utility class for enhancing Promise capabilities.
 */
public final class PromiseUtil {

    private PromiseUtil() {
    }

    /**
     * Returns a {@link ResultHandler} that will invoke the {@link Consumer#accept} of
     * the given {@code consumer} with the result of the Promise if the promise resolves.
     * Null results are ignored and not passed to the consumer.
     *
     * @param <T>
     *         result type
     * @param consumer
     *         not {@code null} {@link Consumer} to invoke when promise resolves
     * @return the ResultHandler
     * @throws NullPointerException if consumer is null
     */
    public static <T> ResultHandler<T> consumeIfPresent(final Consumer<T> consumer) {
        // Checked eagerly, so a null consumer fails when the handler is built, not when the
        // promise resolves.
        Objects.requireNonNull(consumer);
        return result -> {
            // The consumer never receives null.
            if (result != null) {
                consumer.accept(result);
            }
        };
    }
}
