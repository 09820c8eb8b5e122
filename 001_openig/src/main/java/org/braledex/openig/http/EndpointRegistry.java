package org.braledex.openig.http;

import static org.braledex.http.protocol.Response.newResponsePromise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * The endpoints served under the admin prefix, each a {@link Handler} registered under a path such as
 * {@code prometheus/0.0.4}. A request goes to the endpoint of the longest path that equals its own path (the path
 * the admin application sees, without the prefix) or that its path continues with {@code /}; none gives 404.
 */
public final class EndpointRegistry implements Handler {

    private final Map<String, Handler> endpoints = new ConcurrentHashMap<>();

    /**
     * Registers an endpoint, replacing the one registered under the same path.
     *
     * @param path the path of the endpoint, without leading or trailing slashes
     * @param handler the handler of the endpoint's requests
     */
    public void register(final String path, final Handler handler) {
        endpoints.put(trim(path), handler);
    }

    /**
     * Removes an endpoint.
     *
     * @param path the path of the endpoint
     */
    public void unregister(final String path) {
        endpoints.remove(trim(path));
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context, final Request request) {
        final String path = trim(request.getUri().getPath());
        String matched = null;
        for (final String endpoint : endpoints.keySet()) {
            if ((path.equals(endpoint) || path.startsWith(endpoint + "/"))
                    && (matched == null || endpoint.length() > matched.length())) {
                matched = endpoint;
            }
        }
        final Handler handler = matched == null ? null : endpoints.get(matched);
        if (handler == null) {
            return newResponsePromise(new Response(Status.NOT_FOUND));
        }
        return handler.handle(context, request);
    }

    private static String trim(final String path) {
        String trimmed = path == null ? "" : path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
