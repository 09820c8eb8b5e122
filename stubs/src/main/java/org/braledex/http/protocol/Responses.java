// Stand-in for the outside HTTP library: factories of common responses and promise functions.
package org.braledex.http.protocol;

import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.braledex.util.promise.NeverThrowsException;

/** Factories of common responses, and functions for promises that never fail. */
public final class Responses {

    private Responses() {
    }

    /**
     * Returns a new 500 response.
     *
     * @return the response
     */
    public static Response newInternalServerError() {
        return new Response(Status.INTERNAL_SERVER_ERROR);
    }

    /**
     * Returns a new 500 response caused by the exception.
     *
     * @param cause the exception
     * @return the response
     */
    public static Response newInternalServerError(final Exception cause) {
        return newInternalServerError().setCause(cause);
    }

    /**
     * Returns the function for the exception of a promise that cannot fail; it is never called.
     *
     * @param <V> the result type
     * @param <E> the exception type
     * @return the function
     */
    public static <V, E extends Exception> Function<NeverThrowsException, V, E> noopExceptionFunction() {
        return e -> {
            throw new IllegalStateException("This exception is never thrown", e);
        };
    }

    /**
     * Returns the asynchronous function for the exception of a promise that cannot fail; it is never called.
     *
     * @param <V> the result type
     * @param <E> the exception type
     * @return the function
     */
    public static <V, E extends Exception> AsyncFunction<NeverThrowsException, V, E> noopExceptionAsyncFunction() {
        return e -> {
            throw new IllegalStateException("This exception is never thrown", e);
        };
    }
}
