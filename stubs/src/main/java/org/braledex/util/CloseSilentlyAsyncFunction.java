// Stand-in for the outside utility library: an async function that closes its argument when done.
package org.braledex.util;

import org.braledex.util.promise.Promise;

/**
 * Applies a function, then closes its argument once the promised result is complete.
 *
 * @param <VIN> the type of the argument
 * @param <VOUT> the type of the promised result
 * @param <E> the type of the exception
 */
public final class CloseSilentlyAsyncFunction<VIN extends AutoCloseable, VOUT, E extends Exception>
        implements AsyncFunction<VIN, VOUT, E> {

    private final AsyncFunction<? super VIN, VOUT, E> function;

    private CloseSilentlyAsyncFunction(final AsyncFunction<? super VIN, VOUT, E> function) {
        this.function = Reject.checkNotNull(function);
    }

    /**
     * Wraps a function so that its argument is closed silently once the function's promise completes.
     *
     * @param function the function
     * @param <VIN> the type of the argument
     * @param <VOUT> the type of the promised result
     * @param <E> the type of the exception
     * @return the wrapping function
     */
    public static <VIN extends AutoCloseable, VOUT, E extends Exception> CloseSilentlyAsyncFunction<VIN, VOUT, E>
            closeSilently(final AsyncFunction<? super VIN, VOUT, E> function) {
        return new CloseSilentlyAsyncFunction<>(function);
    }

    @Override
    public Promise<VOUT, E> apply(final VIN value) throws E {
        try {
            return function.apply(value).thenAlways(() -> Closeables.closeSilently(value));
        } catch (Exception | Error e) {
            Closeables.closeSilently(value);
            throw e;
        }
    }
}
