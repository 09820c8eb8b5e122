package org.braledex.openig.tools;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.braledex.util.Reject;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;

/**
 * Utility methods for converting between {@link Promise} and {@link CompletableFuture}.
 */
public final class FutureUtils {

    private FutureUtils() { }

    /**
     * Exposes the result of the promise in a completable future.
     *
     * @param promise
     *         The promise that contains the eventual result.
     * @param <T>
     *         The type of the result.
     * @param <E>
     *         The type of any potential exception.
     * @return The result of the promise, on a future object.
     */
    public static <T, E extends Exception> CompletableFuture<T> promiseToFuture(
            final Promise<T, E> promise) {
        final CompletableFuture<T> future = new CompletableFuture<>();
        // Both the declared exception and runtime exceptions complete the future exceptionally
        // with the original throwable, unwrapped.
        promise.then(future::complete, future::completeExceptionally, future::completeExceptionally);
        return future;
    }

    /**
     * Convert a CompletionStage into a Promise.
     *
     * @param completionStage The CompletionStage to convert to a Promise.
     * @param exceptionType The expected type of exception that the returned Promise might throw.
     * @param <T> The result type of the operation.
     * @param <E> The type of exception that will be thrown if an operation fails.
     * @return A Promise wrapping the result of the CompletionStage.
     */
    public static <T, E extends Exception> Promise<T, E> futureToPromise(final CompletionStage<T> completionStage,
                                                                         final Class<E> exceptionType) {
        Reject.ifNull(exceptionType);

        final PromiseImpl<T, E> promise = PromiseImpl.create();
        // The stage returned by handle is discarded; only the side effects on promise matter.
        completionStage.handle((result, throwable) -> {
            if (throwable == null) {
                promise.handleResult(result);
            } else {
                Class<RuntimeException> runtimeExceptionType = RuntimeException.class;
                // Runtime exceptions are tested first, so if exceptionType is itself a
                // RuntimeException type, this branch takes them. A failure seen through a
                // dependent stage may arrive wrapped in CompletionException, which is a
                // RuntimeException.
                if (runtimeExceptionType.isInstance(throwable)) {
                    promise.handleRuntimeException(runtimeExceptionType.cast(throwable));
                } else if (exceptionType.isInstance(throwable)) {
                    promise.handleException(exceptionType.cast(throwable));
                } else {
                    // Any other throwable, checked or Error, is wrapped so the promise never
                    // carries an exception of an undeclared type.
                    promise.handleRuntimeException(new RuntimeException(throwable));
                }
            }
            // handle requires a return value; null is ignored.
            return null;
        });
        return promise;
    }
}
