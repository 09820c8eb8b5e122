package org.braledex.openig.filter.oauth2.client;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Interface for a client registration strategy to use with OAuth2 filters.
 */
public interface ClientRegistrationStrategy {

    /**
     * Creates a new client instance through a client registration strategy based on {@code metadata}. The client
     * registration can be dynamic (if an HTTP endpoint is provided it will send a dynamic client registration request).
     * It can also proceed with a static client (or dynamic client already registered)
     * Decisions and steps should consider the HTTP exchange context given in {@code context}.
     * The HTTP exchange context can be used in implementations to extract URIs or other information as well as adding
     * features like HTTP handler or authentication.
     *
     * @param context
     *            HTTP context assumed for deferred request execution (dynamic registration).
     * @param discoverIssuer
     *            Newly discovered issuer to register with if needed.
     *
     * @return The promise of a registered OAuth2 client.
     */
    Promise<ClientRegistration, RegistrationException> performClientRegistration(Context context,
            Issuer discoverIssuer);

}
