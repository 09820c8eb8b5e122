/*
 * Moves the downstream handling of every JSON resource request onto an Executor, so the calling
 * thread gets a promise back without waiting for the handler. Each of the seven filter methods
 * wraps its call to the next RequestHandler in a Callable and passes it to executeAsynchronously.
 * That method creates the returned promise, submits a task that invokes the callable, and relays
 * the downstream promise's outcome into it. Failures while submitting or running the task become
 * runtime-exception completions of that same promise, so none escapes to the caller as a thrown
 * exception.
 */
package org.braledex.openig.tools;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link ExecutorFilter} is a Filter that asynchronously executes the whole handler chain upon requests using
 * the underlying {@link Executor}.
 */
public class ExecutorFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ExecutorFilter.class);

    /**
     * Used for every request; nothing in this class shuts it down.
     */
    private final Executor executor;

    /**
     * Build a new {@link ExecutorFilter} with the {@link Executor} that will asynchronously execute the handling
     * of the requests.
     *
     * @param executor the executor to use
     */
    public ExecutorFilter(final Executor executor) {
        this.executor = Objects.requireNonNull(executor);
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(final Context context,
                                                                    final ActionRequest request,
                                                                    final RequestHandler next) {
        // The lambda captures the context and request and uses them only when the task runs, so
        // the next handler receives them on the executor's thread.
        return executeAsynchronously(() -> next.handleAction(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(final Context context,
                                                                     final CreateRequest request,
                                                                     final RequestHandler next) {
        return executeAsynchronously(() -> next.handleCreate(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(final Context context,
                                                                     final DeleteRequest request,
                                                                     final RequestHandler next) {
        return executeAsynchronously(() -> next.handleDelete(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(final Context context,
                                                                    final PatchRequest request,
                                                                    final RequestHandler next) {
        return executeAsynchronously(() -> next.handlePatch(context, request));
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(final Context context,
                                                                 final QueryRequest request,
                                                                 final QueryResourceHandler handler,
                                                                 final RequestHandler next) {
        // The query handler travels into the task as well, so the downstream query is invoked with
        // it from the executor's thread.
        return executeAsynchronously(() -> next.handleQuery(context, request, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(final Context context,
                                                                   final ReadRequest request,
                                                                   final RequestHandler next) {
        return executeAsynchronously(() -> next.handleRead(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context,
                                                                      final UpdateRequest request,
                                                                      final RequestHandler next) {
        return executeAsynchronously(() -> next.handleUpdate(context, request));
    }

    private <T extends Response> Promise<T, ResourceException> executeAsynchronously(final Callable<Promise<T,
                                                                                                ResourceException>>
                                                                                         callable) {
        // Created before submission so it can be returned, and failed, whichever way the
        // submission or the task ends.
        PromiseImpl<T, ResourceException> promise = PromiseImpl.create();

        try {
            executor.execute(() -> {
                try {
                    // The returned promise is registered as the completion listener of the
                    // downstream promise, relaying its result or exception. If next returns null,
                    // the resulting NullPointerException is caught below and fails the promise.
                    callable.call().thenOnCompletion(promise);
                } catch (RuntimeException exception) {
                    logger.trace("A RuntimeException was caught: ", exception);
                    promise.handleRuntimeException(exception);
                } catch (Throwable throwable) {
                    logger.trace("Unrecoverable error was caught: ", throwable);
                    promise.handleRuntimeException(new RuntimeException(throwable));
                }
            });
        } catch (RuntimeException e) {
            // Reached when submission itself throws, for instance a RejectedExecutionException
            // from a saturated or shut-down pool. The task then never runs, so the promise fails
            // here.
            promise.handleRuntimeException(e);
        } catch (Throwable e) {
            promise.handleRuntimeException(new RuntimeException(e));
        }
        // May already be complete if submission failed or the executor ran the task inline;
        // otherwise it completes later from the task.
        return promise;
    }
}
