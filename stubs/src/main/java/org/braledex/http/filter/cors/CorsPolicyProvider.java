// Stand-in for the outside HTTP library: chooses the CORS policy of a request.
package org.braledex.http.filter.cors;

import java.util.Optional;

import org.braledex.services.context.Context;

/** Chooses the CORS policy that applies to a request from an origin. */
@FunctionalInterface
public interface CorsPolicyProvider {

    /**
     * Returns the policy for the origin.
     *
     * @param context the context of the request
     * @param origin the value of the Origin header
     * @return the policy, or empty if the origin is not accepted
     */
    Optional<CorsPolicy> getPolicy(Context context, String origin);
}
