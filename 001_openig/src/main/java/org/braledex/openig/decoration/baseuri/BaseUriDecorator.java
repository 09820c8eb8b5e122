package org.braledex.openig.decoration.baseuri;

import java.net.URI;
import java.net.URISyntaxException;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.json.JsonValue;
import org.braledex.openig.decoration.AbstractHandlerAndFilterDecorator;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.Name;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the URI of the requests entering a decorated filter or handler onto a base URI: its scheme, host and
 * port replace those of the request (heap object {@code baseURI}). The decoration value is the base URI, an
 * expression evaluated for each request, e.g. {@code "baseURI": "http://localhost:8081"}.
 */
public class BaseUriDecorator extends AbstractHandlerAndFilterDecorator {

    private static final Logger logger = LoggerFactory.getLogger(BaseUriDecorator.class);

    @Override
    protected Filter decorateFilter(final Filter delegate, final JsonValue decoratorConfig, final Heap heap,
                                    final Name name) {
        final Expression<String> baseUri = baseUri(decoratorConfig, heap);
        return baseUri == null ? delegate : (context, request, next) -> {
            final Response failure = rebase(baseUri, context, request, name);
            return failure != null ? Response.newResponsePromise(failure) : delegate.filter(context, request, next);
        };
    }

    @Override
    protected Handler decorateHandler(final Handler delegate, final JsonValue decoratorConfig, final Heap heap,
                                      final Name name) {
        final Expression<String> baseUri = baseUri(decoratorConfig, heap);
        return baseUri == null ? delegate : (context, request) -> {
            final Response failure = rebase(baseUri, context, request, name);
            return failure != null ? Response.newResponsePromise(failure) : delegate.handle(context, request);
        };
    }

    private static Expression<String> baseUri(final JsonValue config, final Heap heap) {
        return config.as(JsonValues.expression(String.class, Bindings.bindings().bind(heap.getProperties())));
    }

    /** Rebases the request URI; returns a response only if it fails. */
    private static Response rebase(final Expression<String> baseUri, final Context context, final Request request,
                                   final Name name) {
        final String base = baseUri.eval(Bindings.bindings(context, request));
        if (base == null) {
            return null;
        }
        try {
            request.getUri().rebase(new URI(base));
            return null;
        } catch (URISyntaxException e) {
            logger.error("{}: cannot rebase the request URI onto '{}'", name, base, e);
            return Responses.newInternalServerError(e);
        }
    }

    /** Creates the {@link BaseUriDecorator}. */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            return new BaseUriDecorator();
        }
    }
}
