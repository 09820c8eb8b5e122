package org.braledex.openig.assertion.plugin;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.openig.assertion.IdentityAssertionClaims;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Creates Identity Assertion claims for use within a Rich Authenticate Request initiated by an Identity Provider.
 * In general, this plugin is configured to determine the end-users identity within the Identity Providers
 * security domain.
 */
public interface IdentityAssertionPlugin {

    /**
     * Provides a pre-processing filter that must be run <i>before</i> {@link #process(Context, Request)} is invoked.
     *
     * @return A filter executed before this plugin runs.
     */
    default Filter preProcessingFilter() {
        // Passes the request on unchanged, so a plugin that needs no pre-processing does not have
        // to override this.
        return (context, request, next) -> next.handle(context, request);
    }

    /**
     * Create the claims. Receive the current request context (authentication flow) and the request being authorized.
     *
     * @param context
     *         the current request context.
     * @param request
     *         the request being authorized.
     * @return a promise of the identity assertion claims, or an exception if any error occurs while trying to
     *         generate the identity assertion claims, or if the assertion claims cannot be generated and asserted.
     */
    Promise<IdentityAssertionClaims, IdentityAssertionPluginException> process(Context context, Request request);

}
