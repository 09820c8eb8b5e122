// Stand-in for the outside promise library: the result of an asynchronous task.
package org.braledex.util.promise;

import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;

/**
 * The result of an asynchronous task: it completes once, with a result, a checked exception {@code E} or a
 * runtime exception. Callbacks registered before completion run on the completing thread, in the order they
 * were registered; those registered afterwards run at once on the registering thread.
 *
 * @param <V> the type of the result
 * @param <E> the type of the checked exception
 */
public interface Promise<V, E extends Exception> {

    /**
     * Tells whether the promise is complete.
     *
     * @return {@code true} once it has a result or an exception
     */
    boolean isDone();

    /**
     * Waits for completion and returns the result.
     *
     * @return the result
     * @throws InterruptedException if the thread is interrupted while waiting
     * @throws E if the promise failed with its checked exception
     * @throws RuntimeException if the promise failed with a runtime exception
     */
    V getOrThrow() throws InterruptedException, E;

    /**
     * Waits for completion and returns the result. If the thread is interrupted while waiting, its interrupt
     * status is set again and an {@link IllegalStateException} is thrown.
     *
     * @return the result
     * @throws E if the promise failed with its checked exception
     * @throws RuntimeException if the promise failed with a runtime exception or the wait was interrupted
     */
    V getOrThrowIfInterrupted() throws E;

    /**
     * Calls the handler with the result, if the promise completes with one.
     *
     * @param onResult the handler
     * @return this promise
     */
    Promise<V, E> thenOnResult(ResultHandler<? super V> onResult);

    /**
     * Calls the handler with the checked exception, if the promise fails with one.
     *
     * @param onException the handler
     * @return this promise
     */
    Promise<V, E> thenOnException(ExceptionHandler<? super E> onException);

    /**
     * Calls the handler with the runtime exception, if the promise fails with one.
     *
     * @param onRuntimeException the handler
     * @return this promise
     */
    Promise<V, E> thenOnRuntimeException(RuntimeExceptionHandler onRuntimeException);

    /**
     * Runs the action when the promise completes with a result or a checked exception (not a runtime one).
     *
     * @param onResultOrException the action
     * @return this promise
     */
    Promise<V, E> thenOnResultOrException(Runnable onResultOrException);

    /**
     * Hands the outcome of this promise, whatever it is, on to the given promise.
     *
     * @param target the promise to complete
     * @return this promise
     */
    Promise<V, E> thenOnCompletion(PromiseImpl<? super V, ? super E> target);

    /**
     * Runs the action when the promise completes, whatever the outcome.
     *
     * @param always the action
     * @return this promise
     */
    Promise<V, E> thenAlways(Runnable always);

    /**
     * Runs the action when the promise completes, whatever the outcome.
     *
     * @param onFinally the action
     * @return this promise
     */
    Promise<V, E> thenFinally(Runnable onFinally);

    /**
     * Transforms the result; failures go through unchanged.
     *
     * @param onResult the function applied to the result
     * @param <VOUT> the new result type
     * @return a new promise of the function's result
     */
    <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, E> onResult);

    /**
     * Transforms the result or the checked exception; runtime exceptions go through unchanged.
     *
     * @param onResult the function applied to the result
     * @param onException the function applied to the checked exception
     * @param <VOUT> the new result type
     * @param <EOUT> the new exception type
     * @return a new promise of the functions' result
     */
    <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(Function<? super V, VOUT, EOUT> onResult,
            Function<? super E, VOUT, EOUT> onException);

    /**
     * Transforms the result, the checked exception or the runtime exception.
     *
     * @param onResult the function applied to the result
     * @param onException the function applied to the checked exception
     * @param onRuntimeException the function applied to the runtime exception
     * @param <VOUT> the new result type
     * @param <EOUT> the new exception type
     * @return a new promise of the functions' result
     */
    <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(Function<? super V, VOUT, EOUT> onResult,
            Function<? super E, VOUT, EOUT> onException,
            Function<? super RuntimeException, VOUT, EOUT> onRuntimeException);

    /**
     * Transforms the result asynchronously; failures go through unchanged.
     *
     * @param onResult the function applied to the result
     * @param <VOUT> the new result type
     * @return a new promise completed as the function's promise is
     */
    <VOUT> Promise<VOUT, E> thenAsync(AsyncFunction<? super V, VOUT, E> onResult);

    /**
     * Transforms the result or the checked exception asynchronously; runtime exceptions go through unchanged.
     *
     * @param onResult the function applied to the result
     * @param onException the function applied to the checked exception
     * @param <VOUT> the new result type
     * @param <EOUT> the new exception type
     * @return a new promise completed as the functions' promise is
     */
    <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> thenAsync(AsyncFunction<? super V, VOUT, EOUT> onResult,
            AsyncFunction<? super E, VOUT, EOUT> onException);

    /**
     * Transforms the result, the checked exception or the runtime exception asynchronously.
     *
     * @param onResult the function applied to the result
     * @param onException the function applied to the checked exception
     * @param onRuntimeException the function applied to the runtime exception
     * @param <VOUT> the new result type
     * @param <EOUT> the new exception type
     * @return a new promise completed as the functions' promise is
     */
    <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> thenAsync(AsyncFunction<? super V, VOUT, EOUT> onResult,
            AsyncFunction<? super E, VOUT, EOUT> onException,
            AsyncFunction<? super RuntimeException, VOUT, EOUT> onRuntimeException);

    /**
     * Recovers from the checked exception; the result and runtime exceptions go through unchanged.
     *
     * @param onException the function applied to the checked exception
     * @param <EOUT> the new exception type
     * @return a new promise
     */
    <EOUT extends Exception> Promise<V, EOUT> thenCatch(Function<? super E, V, EOUT> onException);

    /**
     * Recovers from the checked exception asynchronously; the result and runtime exceptions go through.
     *
     * @param onException the function applied to the checked exception
     * @param <EOUT> the new exception type
     * @return a new promise
     */
    <EOUT extends Exception> Promise<V, EOUT> thenCatchAsync(AsyncFunction<? super E, V, EOUT> onException);

    /**
     * Recovers from the runtime exception; the result and checked exception go through unchanged.
     *
     * @param onRuntimeException the function applied to the runtime exception
     * @return a new promise
     */
    Promise<V, E> thenCatchRuntimeException(Function<? super RuntimeException, V, E> onRuntimeException);

    /**
     * Recovers from the runtime exception asynchronously; the result and checked exception go through.
     *
     * @param onRuntimeException the function applied to the runtime exception
     * @return a new promise
     */
    Promise<V, E> thenCatchRuntimeExceptionAsync(AsyncFunction<? super RuntimeException, V, E> onRuntimeException);

    /**
     * Drops the result; failures go through unchanged.
     *
     * @return a new promise with a {@code null} result
     */
    Promise<Void, E> thenDiscardResult();
}
