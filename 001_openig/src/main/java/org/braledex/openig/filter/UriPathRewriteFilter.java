package org.braledex.openig.filter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.MutableUri;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.util.Paths;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionException;
import org.braledex.openig.handler.Handlers;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites the request and response URI according to mappings between prefix paths linking an external context path and
 * a route base URI.
 * <p>
 * For example, a filter configured with paths <code>/context</code> and <code>/app</code> maps the external request
 * path <code>/context/task/1</code> to the route request path <code>/app/task/1</code>. The filter takes care
 * of rewriting back the Location and Content-Location headers in the response to match the external request.
 * <p>
 * If no path mapping matches a request, the filter retains the initial request.
 * <p>
 * The filter "from" paths uniquely identify the filter "to" path.
 */
public class UriPathRewriteFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(UriPathRewriteFilter.class);

    /**
     * Functional class to map an input string to an output string.
     */
    @VisibleForTesting
    static class PathMapping {

        String fromPath;
        String toPath;

        /**
         * Constructor.
         *
         * @param fromPath
         *         Path matching external requests that must be rewritten as requests for {@code toPath}.
         * @param toPath
         *         Path matching internal requests that must be rewritten as external requests for {@code fromPath}.
         */
        @VisibleForTesting
        PathMapping(String fromPath, String toPath) {
            this.fromPath = Paths.removeTrailingSlash(Objects.requireNonNull(fromPath, "Mapping 'from' path must not be null"));
            this.toPath = Paths.removeTrailingSlash(Objects.requireNonNull(toPath, "Mapping 'to' path must not be null"));
        }

        String fromPath() {
            return fromPath;
        }

        String toPath() {
            return toPath;
        }

        /**
         * Rewrites an input string.
         *
         * @param path
         *         Input string which is assumed to start with {@code fromPath()}.
         *
         * @return <code>new path = toPath() + input.substring(fromPath().length())</code>
         */
        String rewritePath(String path) {
            return this.toPath + path.substring(this.fromPath.length());
        }

        /**
         * Rewrites an input string.
         *
         * @param path
         *         Input string which is assumed to start with {@code toPath()}.
         *
         * @return <code>new path = fromPath() + input.substring(toPath().length())</code>
         */
        String rewriteInversePath(String path) {
            return this.fromPath + path.substring(this.toPath.length());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PathMapping mapping = (PathMapping) o;
            return Objects.equals(fromPath, mapping.fromPath)
                    && Objects.equals(toPath, mapping.toPath);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fromPath, toPath);
        }

        @Override
        public String toString() {
            return "PathMapping{"
                    + "fromPath='" + fromPath + '\''
                    + ", toPath='" + toPath + '\''
                    + '}';
        }
    }

    private final List<PathMapping> mappings;
    private final Handler failureHandler;

    UriPathRewriteFilter(final List<PathMapping> mappings, final Handler failureHandler) {
        this.mappings = List.copyOf(Objects.requireNonNull(mappings));
        this.failureHandler = Objects.requireNonNull(failureHandler);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        String uriPath = request.getUri().getPath();

        return findLongestMapping(uriPath)
                .map(pathMapping -> filterWithPathMapping(context, request, next, pathMapping))
                .orElseGet(() -> next.handle(context, request));
    }

    @VisibleForTesting
    Optional<PathMapping> findLongestMapping(String path) {
        return mappings.stream()
                .filter(mapping -> matchesPathPrefix(path, mapping.fromPath()))
                .max(Comparator.comparingInt(mapping -> mapping.fromPath().length()));
    }

    private static boolean matchesPathPrefix(String path, String prefix) {
        return path.startsWith(prefix)
                && (path.length() == prefix.length()
                    || prefix.endsWith("/")
                    || path.charAt(prefix.length()) == '/');
    }

    private Promise<Response, NeverThrowsException> filterWithPathMapping(Context context,
                                                                          Request request,
                                                                          Handler next,
                                                                          PathMapping pathMapping) {
        try {
            MutableUri uri = request.getUri();
            String uriPath = uri.getPath();
            uri.setPath(pathMapping.rewritePath(uriPath));
            return next.handle(context, request)
                    .thenAsync(response -> {
                        try {
                            rewriteResponseHeaders(uri, pathMapping, response.getHeaders());
                        } catch (URISyntaxException e) {
                            logger.error("Invalid URI produced when rewriting response header URI path.", e);
                            return failureHandler.handle(context, request);
                        }
                        return Response.newResponsePromise(response);
                    });
        } catch (URISyntaxException e) {
            logger.error("Invalid URI produced when rewriting request path.", e);
            return failureHandler.handle(context, request);
        }
    }

    @VisibleForTesting
    static void rewriteResponseHeaders(MutableUri baseUri,
                                       PathMapping mapping,
                                       Headers responseHeaders) throws URISyntaxException {
        rewriteResponseHeader(baseUri, mapping, responseHeaders, "Location");
        rewriteResponseHeader(baseUri, mapping, responseHeaders, "Content-Location");
    }

    private static void rewriteResponseHeader(MutableUri baseUri,
                                              PathMapping mapping,
                                              Headers responseHeaders,
                                              String headerName) throws URISyntaxException {
        String headerUri = responseHeaders.getFirst(headerName);
        if (headerUri != null) {
            URI uri = new URI(headerUri);
            URI rebasedUri = Uris.rebase(uri, baseUri.asURI());
            if (matchesPathPrefix(uri.getRawPath(), mapping.toPath())
                    && (!uri.isAbsolute() || uri.equals(rebasedUri))) {
                MutableUri mutableUri = new MutableUri(headerUri);
                mutableUri.setPath(mapping.rewriteInversePath(mutableUri.getPath()));
                responseHeaders.put(headerName, mutableUri.toASCIIString());
            }
        }
    }

    /**
     * Creates a new instance from the associated configuration.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            List<PathMapping> mappings = config.get("mappings")
                    .required()
                    .as(mappings(heap));

            Handler failureHandler = config.get("failureHandler")
                    .as(JsonValues.optional())
                    .map(LambdaExceptionUtils.rethrowFunction(
                            value -> value.as(JsonValues.requiredHeapObject(heap, Handler.class))))
                    .orElse(Handlers.INTERNAL_SERVER_ERROR);

            return new UriPathRewriteFilter(mappings, failureHandler);
        }

        /**
         * Translates configuration mappings to a list of {@link PathMapping} objects.
         */
        @VisibleForTesting
        static Function<JsonValue, List<PathMapping>, HeapException> mappings(Heap heap) {
            return value -> value
                    .asMap(String.class)
                    .entrySet()
                    .stream()
                    .map(LambdaExceptionUtils.rethrowFunction(entry -> new PathMapping(eval(entry.getKey(), heap),
                                                                  eval(entry.getValue(), heap))))
                    .collect(Collectors.toUnmodifiableList());
        }

        /**
         * Evaluates a configuration mapping expression and returns its value as a {@link String}.
         * It also ensures that the evaluated value is not null or empty.
         */
        private static String eval(final String mappingValue, final Heap heap) throws HeapException {
            try {
                String evaluated = mappingValue == null
                        ? null
                        : Expression.valueOf(mappingValue, String.class).eval(heap.getProperties());

                if (Strings.isNullOrEmpty(evaluated)) {
                    throw new HeapException("Invalid 'mappings'. Paths cannot be empty.");
                }

                return evaluated;
            } catch (ExpressionException e) {
                throw new HeapException("Invalid expression in mappings '" + mappingValue + "'", e);
            }
        }
    }
}
