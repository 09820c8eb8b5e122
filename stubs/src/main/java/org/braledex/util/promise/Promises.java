// Stand-in for the outside promise library: factories and combinators of promises.
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.util.Supplier;

/** Factories and combinators of promises. */
public final class Promises {

    private Promises() {
    }

    /**
     * Returns a promise completed with a result.
     *
     * @param result the result
     * @param <V> the type of the result
     * @param <E> the type of the checked exception
     * @return the completed promise
     */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(final V result) {
        final PromiseImpl<V, E> promise = PromiseImpl.create();
        promise.handleResult(result);
        return promise;
    }

    /**
     * Returns a promise completed with a {@code null} result.
     *
     * @param <E> the type of the checked exception
     * @return the completed promise
     */
    public static <E extends Exception> Promise<Void, E> newVoidResultPromise() {
        return newResultPromise(null);
    }

    /**
     * Returns a promise failed with a checked exception.
     *
     * @param exception the exception
     * @param <V> the type of the result
     * @param <E> the type of the checked exception
     * @return the failed promise
     */
    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(final E exception) {
        final PromiseImpl<V, E> promise = PromiseImpl.create();
        promise.handleException(exception);
        return promise;
    }

    /**
     * Returns a promise failed with a runtime exception.
     *
     * @param exception the runtime exception
     * @param <V> the type of the result
     * @param <E> the type of the checked exception
     * @return the failed promise
     */
    public static <V, E extends Exception> Promise<V, E> newRuntimeExceptionPromise(final RuntimeException exception) {
        final PromiseImpl<V, E> promise = PromiseImpl.create();
        promise.handleRuntimeException(exception);
        return promise;
    }

    /**
     * Calls the supplier now and returns a promise of its outcome: its value, its checked exception or its
     * runtime exception.
     *
     * @param supplier the supplier
     * @param <V> the type of the result
     * @param <E> the type of the checked exception
     * @return the completed promise
     */
    public static <V, E extends Exception> Promise<V, E> newPromise(final Supplier<V, E> supplier) {
        final PromiseImpl<V, E> promise = PromiseImpl.create();
        run(supplier, promise);
        return promise;
    }

    /**
     * Calls the supplier on the executor and returns a promise of its outcome.
     *
     * @param executor the executor
     * @param supplier the supplier
     * @param <V> the type of the result
     * @param <E> the type of the checked exception
     * @return the promise, completed once the supplier has run
     */
    public static <V, E extends Exception> Promise<V, E> executeAsync(final Executor executor,
            final Supplier<V, E> supplier) {
        final PromiseImpl<V, E> promise = PromiseImpl.create();
        try {
            executor.execute(() -> run(supplier, promise));
        } catch (RuntimeException e) {
            promise.handleRuntimeException(e);
        }
        return promise;
    }

    @SuppressWarnings("unchecked")
    private static <V, E extends Exception> void run(final Supplier<V, E> supplier, final PromiseImpl<V, E> promise) {
        try {
            promise.handleResult(supplier.get());
        } catch (RuntimeException e) {
            promise.handleRuntimeException(e);
        } catch (Exception e) {
            promise.handleException((E) e);
        }
    }

    /**
     * Returns a promise of the results of all the promises, in their order; it fails as soon as one of them
     * fails, with the same failure.
     *
     * @param promises the promises
     * @param <V> the type of the results
     * @param <E> the type of the checked exception
     * @return the promise of the list of results
     */
    @SafeVarargs
    public static <V, E extends Exception> Promise<List<V>, E> when(
            final Promise<? extends V, ? extends E>... promises) {
        return when(Arrays.asList(promises));
    }

    /**
     * Returns a promise of the results of all the promises, in their order; it fails as soon as one of them
     * fails, with the same failure.
     *
     * @param promises the promises
     * @param <V> the type of the results
     * @param <E> the type of the checked exception
     * @return the promise of the list of results
     */
    public static <V, E extends Exception> Promise<List<V>, E> when(
            final List<? extends Promise<? extends V, ? extends E>> promises) {
        final PromiseImpl<List<V>, E> all = PromiseImpl.create();
        final int size = promises.size();
        if (size == 0) {
            all.handleResult(new ArrayList<>());
            return all;
        }
        final List<V> results = Collections.synchronizedList(new ArrayList<>(Collections.nCopies(size, null)));
        final AtomicInteger remaining = new AtomicInteger(size);
        for (int i = 0; i < size; i++) {
            final int index = i;
            promises.get(i)
                    .thenOnResult(result -> {
                        results.set(index, result);
                        if (remaining.decrementAndGet() == 0) {
                            all.handleResult(new ArrayList<>(results));
                        }
                    })
                    .thenOnException(all::handleException)
                    .thenOnRuntimeException(all::handleRuntimeException);
        }
        return all;
    }

    /**
     * Returns a promise completed once all the promises are complete, whatever their outcomes.
     *
     * @param promises the promises
     * @return the promise, with a {@code null} result
     */
    public static Promise<Void, NeverThrowsException> allDone(final Collection<? extends Promise<?, ?>> promises) {
        final PromiseImpl<Void, NeverThrowsException> all = PromiseImpl.create();
        final AtomicInteger remaining = new AtomicInteger(promises.size());
        if (promises.isEmpty()) {
            all.handleResult(null);
        }
        for (final Promise<?, ?> promise : promises) {
            promise.thenAlways(() -> {
                if (remaining.decrementAndGet() == 0) {
                    all.handleResult(null);
                }
            });
        }
        return all;
    }

    /**
     * Returns a promise of the results of all the promises, of any types, read by index; it fails as soon as
     * one of them fails, with the same failure.
     *
     * @param promises the promises
     * @return the promise of the results
     */
    public static Promise<Results, Exception> join(final Promise<?, ?>... promises) {
        return Promises.<Object, Exception>when(Arrays.asList(promises)).then(Results::new);
    }

    /** The results of {@link #join}, in the order of the joined promises. */
    public static final class Results {

        private final List<Object> values;

        private Results(final List<Object> values) {
            this.values = values;
        }

        /**
         * Returns the result of the promise at an index.
         *
         * @param index the index of the promise given to {@link #join}
         * @param <T> the type of the result
         * @return the result
         */
        @SuppressWarnings("unchecked")
        public <T> T get(final int index) {
            return (T) values.get(index);
        }
    }
}
