// Stand-in for the outside promise library: a promise completed by its creator.
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A promise completed by whoever holds it, through {@link #handleResult}, {@link #handleException} or
 * {@link #handleRuntimeException}; only the first completion counts, later ones are ignored.
 *
 * @param <V> the type of the result
 * @param <E> the type of the checked exception
 */
public class PromiseImpl<V, E extends Exception>
        implements Promise<V, E>, ResultHandler<V>, ExceptionHandler<E>, RuntimeExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(PromiseImpl.class);

    private enum State { PENDING, RESULT, EXCEPTION, RUNTIME_EXCEPTION }

    private final CountDownLatch done = new CountDownLatch(1);
    private List<Runnable> listeners = new ArrayList<>();
    private volatile State state = State.PENDING;
    private V result;
    private E exception;
    private RuntimeException runtimeException;

    /** Creates a pending promise; use {@link #create()}. */
    protected PromiseImpl() {
    }

    /**
     * Creates a pending promise.
     *
     * @param <V> the type of the result
     * @param <E> the type of the checked exception
     * @return the new promise
     */
    public static <V, E extends Exception> PromiseImpl<V, E> create() {
        return new PromiseImpl<>();
    }

    @Override
    public void handleResult(final V result) {
        complete(State.RESULT, result, null, null);
    }

    @Override
    public void handleException(final E exception) {
        complete(State.EXCEPTION, null, exception, null);
    }

    @Override
    public void handleRuntimeException(final RuntimeException exception) {
        complete(State.RUNTIME_EXCEPTION, null, null, exception);
    }

    private void complete(final State newState, final V value, final E e, final RuntimeException re) {
        final List<Runnable> toRun;
        synchronized (this) {
            if (state != State.PENDING) {
                return;
            }
            result = value;
            exception = e;
            runtimeException = re;
            state = newState;
            toRun = listeners;
            listeners = null;
        }
        done.countDown();
        toRun.forEach(PromiseImpl::run);
    }

    private void addListener(final Runnable listener) {
        synchronized (this) {
            if (state == State.PENDING) {
                listeners.add(listener);
                return;
            }
        }
        run(listener);
    }

    private static void run(final Runnable listener) {
        try {
            listener.run();
        } catch (RuntimeException e) {
            logger.warn("A promise callback failed", e);
        }
    }

    @Override
    public boolean isDone() {
        return state != State.PENDING;
    }

    @Override
    public V getOrThrow() throws InterruptedException, E {
        done.await();
        return resultOrThrow();
    }

    @Override
    public V getOrThrowIfInterrupted() throws E {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a promise", e);
        }
        return resultOrThrow();
    }

    private V resultOrThrow() throws E {
        switch (state) {
        case RESULT:
            return result;
        case EXCEPTION:
            throw exception;
        default:
            throw runtimeException;
        }
    }

    // Callbacks

    @Override
    public Promise<V, E> thenOnResult(final ResultHandler<? super V> onResult) {
        addListener(() -> {
            if (state == State.RESULT) {
                onResult.handleResult(result);
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenOnException(final ExceptionHandler<? super E> onException) {
        addListener(() -> {
            if (state == State.EXCEPTION) {
                onException.handleException(exception);
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenOnRuntimeException(final RuntimeExceptionHandler onRuntimeException) {
        addListener(() -> {
            if (state == State.RUNTIME_EXCEPTION) {
                onRuntimeException.handleRuntimeException(runtimeException);
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenOnResultOrException(final Runnable onResultOrException) {
        addListener(() -> {
            if (state != State.RUNTIME_EXCEPTION) {
                onResultOrException.run();
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenOnCompletion(final PromiseImpl<? super V, ? super E> target) {
        addListener(() -> forward(target));
        return this;
    }

    private void forward(final PromiseImpl<? super V, ? super E> target) {
        switch (state) {
        case RESULT:
            target.handleResult(result);
            break;
        case EXCEPTION:
            target.handleException(exception);
            break;
        default:
            target.handleRuntimeException(runtimeException);
        }
    }

    @Override
    public Promise<V, E> thenAlways(final Runnable always) {
        addListener(always);
        return this;
    }

    @Override
    public Promise<V, E> thenFinally(final Runnable onFinally) {
        return thenAlways(onFinally);
    }

    // Chaining

    @Override
    public <VOUT> Promise<VOUT, E> then(final Function<? super V, VOUT, E> onResult) {
        return then(onResult, passException(), passRuntimeException());
    }

    @Override
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(final Function<? super V, VOUT, EOUT> onResult,
            final Function<? super E, VOUT, EOUT> onException) {
        return then(onResult, onException, passRuntimeException());
    }

    @Override
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(final Function<? super V, VOUT, EOUT> onResult,
            final Function<? super E, VOUT, EOUT> onException,
            final Function<? super RuntimeException, VOUT, EOUT> onRuntimeException) {
        final PromiseImpl<VOUT, EOUT> next = create();
        addListener(() -> {
            try {
                next.handleResult(apply(onResult, onException, onRuntimeException));
            } catch (RuntimeException e) {
                next.handleRuntimeException(e);
            } catch (Exception e) {
                next.handleException(uncheckedCast(e));
            }
        });
        return next;
    }

    @Override
    public <VOUT> Promise<VOUT, E> thenAsync(final AsyncFunction<? super V, VOUT, E> onResult) {
        return thenAsync(onResult, passExceptionAsync(), passRuntimeExceptionAsync());
    }

    @Override
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> thenAsync(
            final AsyncFunction<? super V, VOUT, EOUT> onResult,
            final AsyncFunction<? super E, VOUT, EOUT> onException) {
        return thenAsync(onResult, onException, passRuntimeExceptionAsync());
    }

    @Override
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> thenAsync(
            final AsyncFunction<? super V, VOUT, EOUT> onResult,
            final AsyncFunction<? super E, VOUT, EOUT> onException,
            final AsyncFunction<? super RuntimeException, VOUT, EOUT> onRuntimeException) {
        final PromiseImpl<VOUT, EOUT> next = create();
        addListener(() -> {
            try {
                apply(onResult, onException, onRuntimeException).thenOnCompletion(next);
            } catch (RuntimeException e) {
                next.handleRuntimeException(e);
            } catch (Exception e) {
                next.handleException(uncheckedCast(e));
            }
        });
        return next;
    }

    @Override
    public <EOUT extends Exception> Promise<V, EOUT> thenCatch(final Function<? super E, V, EOUT> onException) {
        return then(value -> value, onException, passRuntimeException());
    }

    @Override
    public <EOUT extends Exception> Promise<V, EOUT> thenCatchAsync(
            final AsyncFunction<? super E, V, EOUT> onException) {
        return thenAsync(Promises::newResultPromise, onException, passRuntimeExceptionAsync());
    }

    @Override
    public Promise<V, E> thenCatchRuntimeException(
            final Function<? super RuntimeException, V, E> onRuntimeException) {
        return then(value -> value, passException(), onRuntimeException);
    }

    @Override
    public Promise<V, E> thenCatchRuntimeExceptionAsync(
            final AsyncFunction<? super RuntimeException, V, E> onRuntimeException) {
        return thenAsync(Promises::newResultPromise, passExceptionAsync(), onRuntimeException);
    }

    @Override
    public Promise<Void, E> thenDiscardResult() {
        return then(value -> null);
    }

    /** Applies the function matching the outcome; must only be called once completed. */
    private <R, EOUT extends Exception> R apply(final Function<? super V, R, EOUT> onResult,
            final Function<? super E, R, EOUT> onException,
            final Function<? super RuntimeException, R, EOUT> onRuntimeException) throws EOUT {
        switch (state) {
        case RESULT:
            return onResult.apply(result);
        case EXCEPTION:
            return onException.apply(exception);
        default:
            return onRuntimeException.apply(runtimeException);
        }
    }

    private static <VOUT, EX extends Exception> Function<EX, VOUT, EX> passException() {
        return e -> {
            throw e;
        };
    }

    private static <VOUT, EOUT extends Exception> Function<RuntimeException, VOUT, EOUT> passRuntimeException() {
        return e -> {
            throw e;
        };
    }

    private static <VOUT, EX extends Exception> AsyncFunction<EX, VOUT, EX> passExceptionAsync() {
        return Promises::newExceptionPromise;
    }

    private static <VOUT, EOUT extends Exception> AsyncFunction<RuntimeException, VOUT, EOUT>
            passRuntimeExceptionAsync() {
        return Promises::newRuntimeExceptionPromise;
    }

    @SuppressWarnings("unchecked")
    private static <X extends Exception> X uncheckedCast(final Exception e) {
        return (X) e;
    }
}
