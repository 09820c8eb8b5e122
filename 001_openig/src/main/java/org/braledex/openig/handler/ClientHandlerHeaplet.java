package org.braledex.openig.handler;

import java.util.ArrayList;
import java.util.List;

import org.braledex.http.Filter;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.util.Options;

/**
 * Creates a {@code ClientHandler}: an HTTP client sending each request to its URI. Its failures reach the caller
 * as runtime exceptions, after the optional circuit breaker and retries.
 */
@TypeInfo(ClientHandlerTypeProvider.class)
public class ClientHandlerHeaplet extends HttpClientHandlerHeaplet {

    @Override
    protected List<Filter> filters(final Options options) throws HeapException {
        final List<Filter> filters = new ArrayList<>();
        circuitBreakerFilter(config).ifPresent(filters::add);
        retryFilter(config, meterRegistryHolder()).ifPresent(filters::add);
        filters.add(new LogCauseFilter());
        return filters;
    }
}
