package org.braledex.openig.filter;

import static org.braledex.http.routing.UriRouterContext.uriRouterContext;
import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.openig.http.protocol.ResponseUtils.newIllegalStateExceptionPromise;

import java.net.URI;
import java.net.URISyntaxException;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.util.Uris;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.braledex.openig.filter.ForwardedRequestFilter} allows to modify the
 * <em>original request's URI</em> as if the request was received from a remote client and
 * passed through a proxy. These URIs are then pushed down the remaining filter chain.
 * <p>
 * Example of use:
 *
 * <pre>
 * &#123;
 *   "name": "ForwardedRequestFilter",
 *   "type": "ForwardedRequestFilter",
 *   "config": &#123;
 *     "scheme": "${request.headers['X-Forwarded-Proto'][0]}",
 *     "host": "${request.headers['X-Forwarded-Host'][0]}",
 *     "port": "${request.headers['X-Forwarded-Port'][0]}"
 *   &#125;
 * &#125;
 * </pre>
 *
 * Allowed configuration:
 *
 * <pre>
 * &#123;
 *   "type": "ForwardedRequestFilter",
 *   "config": &#123;
 *     "scheme": Expression&lt;String&gt;, optional,
 *     "host": Expression&lt;String&gt;, optional,
 *     "port": Expression&lt;Number&gt;, optional
 *   &#125;
 * &#125;
 * </pre>
 *
 * At least one of {@code scheme}, {@code host} or {@code port} must be specified.
 *
 * If the URI cannot be rebased, then the evaluation fails with an
 * {@link java.lang.IllegalStateException}.
 *
 * @see Expression
 */
public final class ForwardedRequestFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ForwardedRequestFilter.class);

    /**
     * Highest valid TCP port. -1 is also accepted below, meaning "no port" in a java.net.URI.
     */
    private static final int MAX_VALID_PORT_VALUE = 65535;

    private final Expression<String> scheme;
    private final Expression<String> host;
    private final Expression<Number> port;

    @VisibleForTesting
    ForwardedRequestFilter(Expression<String> scheme,
                           Expression<String> host,
                           Expression<Number> port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context,
                                                          Request request,
                                                          Handler next) {
        // The rebase always starts from the original URI of the nearest UriRouterContext, not from
        // the request URI, which may already have been rewritten.
        URI originalUri = context.asContext(UriRouterContext.class).getOriginalUri();

        // Any rebase failure, including a bad port or a null evaluation, becomes an
        // IllegalStateException promise, and the request never reaches the next handler.
        return rebasedUri(originalUri, bindings(context, request))
                .thenAsync(newOriginalUri -> {
                    // Push a new UriRouterContext holding the rebased original URI down the chain.
                    UriRouterContext newContext = uriRouterContext(context).originalUri(newOriginalUri).build();
                    logger.trace("Original URI '{}' is now '{}'", originalUri, newOriginalUri);
                    return next.handle(newContext, request);
                }, e -> {
                    return newIllegalStateExceptionPromise("Failed to rebase the original URI.", e);
                });
    }

    /**
     * Creates a new {@link URI} by rebasing the given {@code originalUri} using the expressions
     * defined at construction time.
     * <p>
     * If an expression is not configured, then the matching field is left unmodified.
     *
     * @param originalUri
     *            the URI to rebase
     * @param bindings
     *            used to rebase the URI
     * @return a completed return {@link URI}, or a failed promise
     */
    private Promise<URI, URISyntaxException> rebasedUri(final URI originalUri, final Bindings bindings) {
        // Scheme, host and port are evaluated one after the other. The first failure stops the
        // chain. An unconfigured part keeps its original value, and the port is -1 when the
        // original has none.
        return evalOrThrow(scheme, bindings, originalUri.getScheme())
            .thenAsync(schemeVal -> {
                return evalOrThrow(host, bindings, originalUri.getHost())
                        .thenAsync(hostVal -> {
                            return evalOrThrow(port, bindings, originalUri.getPort())
                                    .then(portVal -> {
                                        return Uris.create(schemeVal,
                                                           originalUri.getRawUserInfo(),
                                                           hostVal,
                                                           toInt(portVal),
                                                           originalUri.getRawPath(),
                                                           originalUri.getRawQuery(),
                                                           originalUri.getRawFragment());
                                    });
                        });
            });
    }

    /** Only accepts signed or unsigned integers for a simpler configuration. */
    private static int toInt(Number portNumber) throws URISyntaxException {
        // Any other Number, such as a Double 443.0, is rejected rather than truncated.
        if (!(portNumber instanceof Integer) && !(portNumber instanceof Long)) {
            // Will be caught by the caller and wrapped as IllegalStateException
            throw new URISyntaxException("" + portNumber,
                                         "The evaluated port number is not valid");
        }
        long port = portNumber.longValue();
        // -1 passes, so an expression can drop the port. 70000 or -2 fail.
        if (port < -1 || port > MAX_VALID_PORT_VALUE) {
            throw new URISyntaxException("" + portNumber,
                                         "The evaluated port number is out of range");
        }
        // Cannot overflow, because the range check above keeps the value within int.
        return portNumber.intValue();
    }

    /**
     * Returns a new expression's evaluation promise if not {@code null} or a completed promise with
     * the fallback value in other cases. Should the evaluation return {@code null},
     * the returned promise will be failed with an {@link URISyntaxException}.
     */
    private static <T> Promise<T, URISyntaxException> evalOrThrow(Expression<T> expression,
                                                                  Bindings bindings,
                                                                  T fallback) {
        // A missing expression means the part was not configured, so the original value is kept.
        if (expression == null) {
            return Promises.newResultPromise(fallback);
        }
        return expression.evalAsync(bindings).then(
                result -> {
                    // A configured expression that evaluates to null fails the whole rebase. It
                    // does not fall back to the original value.
                    if (result == null) {
                        // Will be caught by the caller and wrapped as IllegalStateException
                        throw new URISyntaxException(expression.toString(),
                                                     "Unexpected null result from this expression");
                    } else {
                        return result;
                    }
                }, NeverThrowsException.neverThrown());
    }

    /** Creates and initializes a forwarded request filter in a heap environment. */
    @NoTypeInfo
    @SuppressWarnings("unchecked")
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            Expression<String> scheme = config.get("scheme").as(expression(String.class));
            Expression<String> host = config.get("host").as(expression(String.class));
            Expression<Number> port = config.get("port").as(expression(Number.class));

            // With nothing configured, the filter would leave every URI unchanged, so at least one
            // expression is required.
            if (scheme == null && host == null && port == null) {
                throw new HeapException("The ForwardedRequestFilter requires at least either scheme, host or port");
            }
            return new ForwardedRequestFilter(scheme, host, port);
        }
    }
}
