package org.braledex.openig.tools.authentication.chf;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Compute a value using an {@link AsyncFunction async function} and cache the result for reuse. A similar mechanism to
 * {@link org.braledex.util.Reference}, but asynchronous in its operations.
 * <p>
 * It is possible {@link #refresh(Context) refresh} this cached value, no matter if it is still valid or not, by
 * explicitly invalidating the older value before recomputing a new value.
 *
 * @param <V>
 *         Cached value type
 * @param <E>
 *         Type of possible {@link Exception exceptions}
 */
public final class AsyncRefreshableSupplier<V, E extends Exception> {
    /**
     * Read/write lock on ({@link #promise}, and {@link #valid} fields.
     */
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();

    /**
     * Lock to prevent any other thread to trigger a value calculation while a refresh is ongoing.
     */
    private final Lock refreshLock = new ReentrantLock();

    /**
     * Asynchronous function used to compute the value to cache.
     */
    private final AsyncFunction<Context, V, E> compute;

    /**
     * {@link Promise} to access the value to cache.
     */
    private Promise<V, E> promise;

    /**
     * Is the promise valid ?
     */
    private volatile boolean valid = false;

    /**
     * Create a new {@link AsyncRefreshableSupplier} instance.
     *
     * @param compute
     *         Asynchronous function used to compute the value to cache
     */
    public AsyncRefreshableSupplier(AsyncFunction<Context, V, E> compute) {
        this.compute = compute;
    }

    /**
     * Get the cached value.
     * <p>
     * The first time this method is invoked, the {@link AsyncFunction func} will be invoked, taking {@code context} as
     * parameter. During this first invocation, any new call to this method will return the same {@link Promise}
     * instance, even if others {@link Context} are passed.
     * <p>
     * While valid, the cached value is reused while the {@link Context} parameter for this method is ignored.
     *
     * @param context
     *         {@link Context} used when the value is computed for the first time
     * @return All prevailing {@link Promise promises} to cached value are returned.
     */
    public Promise<V, E> get(Context context) {
        // Fast path: once the value is valid, callers only take the read lock, so concurrent
        // readers do not wait on each other.
        rwl.readLock().lock();
        try {
            if (!valid) {
                // The read lock must be released first. A ReentrantReadWriteLock cannot upgrade a
                // read lock to a write lock, and asking for the write lock while still reading
                // would deadlock.
                rwl.readLock().unlock();
                rwl.writeLock().lock();
                try {
                    // Checked again because another thread may have taken the write lock and
                    // started the computation between the unlock and the lock above.
                    if (!valid) {
                        // Marked valid before the computation starts, so callers that arrive while
                        // it is pending get this same promise instead of starting another. Any
                        // failure clears the flag so the next get retries. If the failure is
                        // already known here, invalidate re-enters the write lock this thread
                        // holds.
                        valid = true;
                        promise = Promises.<Context, E>newResultPromise(context)
                                          .thenAsync(compute)
                                          .thenOnException(ex -> invalidate())
                                          .thenOnRuntimeException(e -> invalidate());
                    }
                    // Demote to read lock
                    rwl.readLock().lock();
                } finally {
                    // Released only after the read lock is held again, so no invalidate or refresh
                    // can slip in before the promise is read below.
                    rwl.writeLock().unlock();
                }
            }
            return promise;
        } finally {
            // This releases either the original read hold or the one taken while demoting. Both
            // paths leave exactly one read hold at this point.
            rwl.readLock().unlock();
        }
    }

    /**
     * Refresh the value concurrently for all threads once it becomes invalid, either because {@link #get(Context)}
     * recalculate the value itself, or {@link #invalidate()} is explicitly called.
     *
     * @param context
     *         {@link Context} used when the value is computed the first time, that is until the next call to {@link
     *         #invalidate()}.
     * @return All prevailing {@link Promise promises} to calculated value are returned.
     */
    public Promise<V, E> refresh(Context context) {
        // Optimistic case
        if (refreshLock.tryLock()) {
            // Holding the write lock across invalidate and get makes them one step: no reader sees
            // the cleared flag and no other get computes in between. Both calls re-enter this
            // thread's write lock, and get recomputes with this context.
            rwl.writeLock().lock();
            try {
                try {
                    invalidate();
                    return get(context);
                } finally {
                    rwl.writeLock().unlock();
                }
            } finally {
                refreshLock.unlock();
            }
        }

        // Worst case if an refresh happens concurrently, make sure that the returned promise is valid
        refreshLock.lock();
        try {
            // A refresh that lost the race waits for the winner, then gets the promise the winner
            // just computed instead of computing a second time. A computation that has failed
            // meanwhile is retried here.
            return get(context);
        } finally {
            refreshLock.unlock();
        }
    }

    /**
     * Get any existing promises for value calculation.
     *
     * @return All prevailing {@link Promise promises} to calculated value are returned. If there is none, then a
     * {@link Promise} of a {@code null} value is returned.
     */
    public Promise<V, E> getWithoutRefresh() {
        rwl.readLock().lock();
        try {
            // Never triggers a computation. While invalid, including after a failed computation,
            // callers get a promise of null and must handle it.
            return valid ? promise : Promises.newResultPromise(null);
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Invalidate the prevailing cached value, meaning next invocation to {@link #get(Context) get} will trigger a
     * value calculation.
     */
    public void invalidate() {
        // The write lock waits for readers inside get, so a get already in progress still returns
        // the promise it saw. Only later calls recompute.
        rwl.writeLock().lock();
        try {
            valid = false;
        } finally {
            rwl.writeLock().unlock();
        }
    }
}
