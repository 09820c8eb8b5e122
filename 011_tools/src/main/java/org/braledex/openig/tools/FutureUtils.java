package org.braledex.openig.tools;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.slf4j.MDC;

/**
 * Utility class to convert between Java {@link CompletableFuture} and BraleDex {@link Promise} objects.
 */
public final class FutureUtils {

    private FutureUtils() {
        // Do nothing here
    }

    /**
     * Converts a {@link Promise Promise&lt;T, E&gt;} object to a {@link CompletableFuture CompletableFuture&lt;T&gt;}.
     *
     * @param promise The Promise to convert.
     * @param <T> Result type returned by the promise and future.
     * @param <E> Resource exception type returned by the promise.
     * @return a CompletableFuture.
     */
    public static <T, E extends Exception> CompletableFuture<T> promiseToFuture(final Promise<T, E> promise) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // All three outcomes reach the future. The checked exception and the runtime exception
        // both go through completeExceptionally, so the difference between them is lost.
        promise.then(future::complete, future::completeExceptionally, future::completeExceptionally);
        return future;
    }

    /**
     * Converts a {@code CompletionStage<T>} object to a {@link Promise Promise&lt;T, E&gt;} object.
     *
     * @param completionStage The CompletionStage to convert.
     * @param <T> Result type returned by the FutureCompletion and promise.
     * @param <E> Exception type returned by the promise.
     * @param exceptionType The class instance of {@code E}, used to cast the elements of a {@link CompletionStage}.
     * @return a Promise.
     */
    public static <T, E extends Exception> Promise<T, E> futureToPromise(final CompletionStage<T> completionStage,
                                                                         final Class<E> exceptionType) {
        Objects.requireNonNull(exceptionType);
        // The MDC is captured on the calling thread. The completion handler may run on another
        // thread, and this way it still sees the caller's logging context.
        Map<String, String> capturedMDC = MDC.getCopyOfContextMap();
        PromiseImpl<T, E> promise = PromiseImpl.create();
        completionStage.handle(mdcAwareBiFunction(capturedMDC, (result, throwable) -> {
            if (throwable != null) {
                Class<RuntimeException> runtimeExceptionType = RuntimeException.class;
                // RuntimeException is tested first. A runtime failure therefore never becomes E,
                // even when it is also an instance of exceptionType. A CompletionException wrapper
                // takes this path without being unwrapped.
                if (runtimeExceptionType.isInstance(throwable)) {
                    promise.handleRuntimeException(runtimeExceptionType.cast(throwable));
                } else if (exceptionType.isInstance(throwable)) {
                    promise.handleException(exceptionType.cast(throwable));
                } else {
                    // Any other Throwable, such as an Error or a checked exception of another
                    // type, is wrapped in a RuntimeException.
                    promise.handleRuntimeException(new RuntimeException(throwable));
                }
            } else {
                promise.handleResult(result);
            }
            // The value from handle is never used. Only the side effect on the promise matters.
            return null;
        }));
        return promise;
    }

    private static <T, U, R> BiFunction<T, U, R> mdcAwareBiFunction(final Map<String, String> captured,
                                                                    final BiFunction<T, U, R> delegate) {
        // The captured map is null when the caller had no MDC. The delegate then runs with
        // whatever context the executing thread already has.
        if (captured == null) {
            return delegate;
        } else {
            return (arg1, arg2) -> {
                Map<String, String> previous = MDC.getCopyOfContextMap();
                try {
                    MDC.setContextMap(captured);
                    return delegate.apply(arg1, arg2);
                } finally {
                    // The thread's previous context is restored, or cleared if there was none, so
                    // the captured values never stay on a pooled thread.
                    if (previous != null) {
                        MDC.setContextMap(previous);
                    } else {
                        MDC.clear();
                    }
                }
            };
        }
    }
}
