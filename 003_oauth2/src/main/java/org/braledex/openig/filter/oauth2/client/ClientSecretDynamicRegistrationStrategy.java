package org.braledex.openig.filter.oauth2.client;

import java.time.Clock;

import org.braledex.http.Handler;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A client registration strategy that ensures a dynamic client registration with client authentication based on the
 * use of client secret (HTTP basic authentication or POST body parameter).
 * There should be no client instance associated with this strategy prior to use, as it will make a dynamic
 * client registration request whenever the filter it is associated with is first called.
 */
class ClientSecretDynamicRegistrationStrategy extends AbstractClientRegistrationStrategy {

    /**
     * Creates a new registration strategy.
     *
     * @param handler
     *         A HTTP client handler for making a request.
     * @param metadata
     *         The client metadata.
     * @param authenticationMethod
     *         The authentication method.
     * @param clock
     *         The clock to use.
     */
    ClientSecretDynamicRegistrationStrategy(final Handler handler, final JsonValue metadata,
            ClientRegistration.AuthenticationMethod authenticationMethod, Clock clock) {
        // Works on a copy so that setting the authentication method below leaves the caller's
        // metadata unchanged.
        super(handler, metadata.copy(), clock);
        // This replaces any token_endpoint_auth_method already present in the metadata, so the
        // constructor argument always wins.
        clientMetadata.put("token_endpoint_auth_method", authenticationMethod.methodName());
    }

    /**
     * Initializes a client registration as a dynamic client registered against an Authorization server.
     * @param context
     *         HTTP context for OAuth 2 dynamic client registration.
     * @param discoveredIssuer
     *         The issuer to register with.
     * @return a promise of a dynamically registered client
     */
    @Override
    public Promise<ClientRegistration, RegistrationException> performClientRegistration(Context context,
            Issuer discoveredIssuer) {

        // Without redirect_uris the promise fails at once, and no registration request is sent.
        if (!clientMetadata.isDefined("redirect_uris")) {
            return Promises.newExceptionPromise(noRedirectUrisRegistrationException());
        } else {
            return handleDynamicClientRegistrationRequest(context, clientMetadata,
                    discoveredIssuer.getRegistrationEndpoint().get())
                    .then(responseMetadata -> createClientRegistration(responseMetadata, discoveredIssuer));
        }
    }

    /**
     * Builds the client from the registration response.
     */
    ClientRegistration createClientRegistration(JsonValue responseMetadata, Issuer discoveredIssuer)
            throws RegistrationException {
        // The response must carry client_id. If it is missing, required() fails here rather than
        // yielding a client with a null id.
        final String clientId = responseMetadata.get("client_id")
                .required()
                .asString();
        return newClientRegistration(clientId, discoveredIssuer, responseMetadata);
    }
}
