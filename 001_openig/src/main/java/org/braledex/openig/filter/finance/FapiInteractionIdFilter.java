package org.braledex.openig.filter.finance;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the FAPI interaction id.
 * <p>
 * If the {@code x-fapi-interaction-id} header can be found into the request, does not have to regenerate it. Otherwise,
 * generate a new value (by default a random UUID) and set it on the request. In both cases
 * <ul>
 * <li>Echo back that value in the HTTP response.</li>
 * <li>Logs this value.</li>
 * </ul>
 */
public class FapiInteractionIdFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(FapiInteractionIdFilter.class);
    /**
     * Read from the request and always written on a successful response.
     */
    static final String FAPI_INTERACTION_ID = "x-fapi-interaction-id";

    private final Supplier<String> newInteractionId;

    /**
     * Provide a customizable way to create a new interaction id.
     */
    FapiInteractionIdFilter(Supplier<String> newInteractionId) {
        // Called only for requests that arrive without the header.
        this.newInteractionId = Objects.requireNonNull(newInteractionId);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {

        // Resolved before next runs, so downstream filters and handlers already see the header on
        // the request.
        final String interactionId = findOrCreateInteractionId(request);

        return next.handle(context, request)
                   .thenOnResult(response -> {
                       // put replaces any value a downstream handler set, so the response always
                       // carries the request's id.
                       response.getHeaders().put(FAPI_INTERACTION_ID, interactionId);
                       // Logged only when a response is produced, not when the promise fails with
                       // a runtime exception.
                       logger.debug("{}: {}", FAPI_INTERACTION_ID, interactionId);
                   });
    }

    private String findOrCreateInteractionId(Request request) {
        // Only the first value counts when the header is repeated; any non-null value, even empty,
        // is kept as is.
        String interactionId = request.getHeaders().getFirst(FAPI_INTERACTION_ID);
        if (interactionId == null) {
            interactionId = newInteractionId.get();
            // always force it to be the same as for response
            request.getHeaders().put(FAPI_INTERACTION_ID, interactionId);
        }
        return interactionId;
    }

    /**
     * Creates, if needed, and initializes a {@link FapiInteractionIdFilter}.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            // A fresh random UUID for each request that lacks the header.
            return new FapiInteractionIdFilter(() -> UUID.randomUUID().toString());
        }
    }
}
