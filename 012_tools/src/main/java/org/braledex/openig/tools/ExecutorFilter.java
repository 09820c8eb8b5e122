/*
 * Moves every request type this filter handles onto a given executor before passing it to the next
 * handler. Each of the seven filter methods wraps its downstream call in a Callable and hands it
 * to one private helper. The helper creates an unresolved promise, submits a task that runs the
 * callable, and returns that promise at once. The downstream promise's outcome is later forwarded
 * into it, while any throwable raised during submission or while running the callable ends it as a
 * runtime exception instead.
 */
package org.braledex.openig.tools;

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
import org.braledex.util.Reject;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures that the downstream request handler code is executed in the context of the provided executor. Failures,
 * whether thrown while submitting the task or while invoking the downstream handler, complete the returned promise
 * with a runtime exception.
 */
public class ExecutorFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ExecutorFilter.class);

    /**
     * Decides where and when downstream handlers run; a direct executor runs them inline before
     * the filter method returns, a thread pool runs them later on its own threads.
     */
    private final Executor executor;

    /**
     * Creates an executor filter with the provided executor.
     *
     * @param executor The executor to use to execute the call to the next filter.
     */
    public ExecutorFilter(final Executor executor) {
        this.executor = Reject.checkNotNull(executor);
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(final Context context,
                                                                   final ActionRequest request,
                                                                   final RequestHandler next) {
        // The lambda only captures context and request, and next.handleAction is invoked inside
        // the submitted task rather than here.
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
        // The query resource handler is captured along with the request and reaches the downstream
        // handler only when the task runs.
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

    private <T extends Response> Promise<T, ResourceException> executeAsynchronously(
            final Callable<Promise<T, ResourceException>> callable) {

        // Created before submission so it can be returned whether the task runs later, runs
        // inline, or is never accepted by the executor.
        final PromiseImpl<T, ResourceException> promise = PromiseImpl.create();

        try {
            executor.execute(() -> {
                try {
                    final Promise<T, ResourceException> result = callable.call();
                    // Forwards the downstream result, ResourceException or runtime exception into
                    // the returned promise once the downstream promise completes.
                    result.thenOnCompletion(promise);
                } catch (RuntimeException exception) {
                    // A RuntimeException thrown synchronously by the downstream call, rather than
                    // carried in its promise, is passed on unchanged.
                    logger.trace("A RuntimeException was caught: ", exception);
                    promise.handleRuntimeException(exception);
                } catch (final Throwable throwable) {
                    logger.trace("Unrecoverable error was caught: ", throwable);
                    // Errors and checked exceptions from Callable.call are wrapped, because
                    // handleRuntimeException accepts only a RuntimeException.
                    promise.handleRuntimeException(new RuntimeException(throwable));
                }
            });
        } catch (RuntimeException e) {
            // Reached when execute itself throws, such as a RejectedExecutionException from a
            // saturated pool; the task never runs and the promise fails here instead.
            promise.handleRuntimeException(e);
        } catch (final Throwable e) {
            promise.handleRuntimeException(new RuntimeException(e));
        }

        // Usually still unresolved at this point; it completes only after the executor has run the
        // task and the downstream promise has finished.
        return promise;
    }
}
