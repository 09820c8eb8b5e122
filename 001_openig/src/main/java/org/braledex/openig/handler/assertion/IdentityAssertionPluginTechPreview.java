package org.braledex.openig.handler.assertion;

import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Identity assertion plugin, with an additional capability of pre-filtering the incoming request.
 *
 * <p>Implementations of this SPI provide an {@link IdentityAssertionClaims} instance. If the incoming
 * request needs enhancement before being processed by the plugin, the plugin can implement
 * the {@link #preProcessingFilter()} accordingly.</p>
 */
public interface IdentityAssertionPluginTechPreview {

    /**
     * Filter applied before processing the incoming HTTP request, which can enhance it.
     *
     * @return {@code filter} handling the incoming request; by default it passes the request on unchanged
     */
    default Filter preProcessingFilter() {
        // The pass-through default still gets chained ahead of the handler, so implementations
        // need not override it.
        return (context, request, next) -> next.handle(context, request);
    }

    /**
     * Process the incoming request and returns the assertion claims.
     *
     * @param context
     *         the context
     * @param request
     *          the incoming HTTP request
     * @param receivedClaims
     *          the claims of the validated incoming JWT
     * @return {@code claims} a Promise containing the assertion claims as a {@link IdentityAssertionClaims}
     */
    Promise<IdentityAssertionClaims, IdentityAssertionException> process(Context context,
                                                                         Request request,
                                                                         Map<String, Object> receivedClaims);
}
