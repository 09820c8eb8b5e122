// Stand-in for the outside HTTP library: a filter applying CORS policies.
package org.braledex.http.filter.cors;

import java.util.Optional;
import java.util.Set;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.HeaderUtil;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.util.CaseInsensitiveSet;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Applies CORS policies. A request without Origin header goes through. A preflight request (OPTIONS with
 * Access-Control-Request-Method) is answered here, from the policy of its origin. Another request from an
 * origin goes on, and its response gets the Access-Control-* headers of the policy. A request whose origin,
 * method or headers the policy refuses is handed to the failure handler.
 */
public final class CorsFilter implements Filter {

    private static final String ORIGIN = "Origin";
    private static final String REQUEST_METHOD = "Access-Control-Request-Method";
    private static final String REQUEST_HEADERS = "Access-Control-Request-Headers";

    private final CorsPolicyProvider policyProvider;
    private final Handler failureHandler;

    /**
     * Creates the filter.
     *
     * @param policyProvider chooses the policy of each origin
     * @param failureHandler handles the requests refused
     */
    public CorsFilter(final CorsPolicyProvider policyProvider, final Handler failureHandler) {
        this.policyProvider = policyProvider;
        this.failureHandler = failureHandler;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
            final Handler next) {
        final String origin = request.getHeaders().getFirst(ORIGIN);
        if (origin == null) {
            return next.handle(context, request);
        }
        final Optional<CorsPolicy> found = policyProvider.getPolicy(context, origin);
        if (found.isEmpty()) {
            return failureHandler.handle(context, request);
        }
        final CorsPolicy policy = found.get();
        final String requestMethod = request.getHeaders().getFirst(REQUEST_METHOD);
        if ("OPTIONS".equals(request.getMethod()) && requestMethod != null) {
            final Set<String> requestHeaders = new CaseInsensitiveSet();
            request.getHeaders().getAll(REQUEST_HEADERS).forEach(v -> requestHeaders.addAll(HeaderUtil.split(v, ',')));
            if (!policy.acceptMethod(requestMethod) || !policy.acceptHeaders(requestHeaders)) {
                return failureHandler.handle(context, request);
            }
            final Response response = allow(new Response(Status.OK), policy, origin);
            response.getHeaders().put("Access-Control-Allow-Methods", requestMethod);
            if (!requestHeaders.isEmpty()) {
                response.getHeaders().put("Access-Control-Allow-Headers", String.join(", ", requestHeaders));
            }
            if (policy.getMaxAge() != null) {
                response.getHeaders().put("Access-Control-Max-Age", Long.toString(policy.getMaxAge().getSeconds()));
            }
            return Response.newResponsePromise(response);
        }
        if (!policy.acceptMethod(request.getMethod())) {
            return failureHandler.handle(context, request);
        }
        return next.handle(context, request).then(response -> {
            allow(response, policy, origin);
            if (!policy.getExposedHeaders().isEmpty()) {
                response.getHeaders().put("Access-Control-Expose-Headers",
                        String.join(", ", policy.getExposedHeaders()));
            }
            return response;
        });
    }

    private static Response allow(final Response response, final CorsPolicy policy, final String origin) {
        final Headers headers = response.getHeaders();
        headers.put("Access-Control-Allow-Origin", origin);
        if (policy.isAllowCredentials()) {
            headers.put("Access-Control-Allow-Credentials", "true");
        }
        headers.add("Vary", ORIGIN);
        return response;
    }
}
