/*
 * Builds a client-credentials OAuth2 client filter: the base heaplet's create() reads clientId and
 * scopes, then asks this class for the grant type handler and for the endpoint handler used to
 * reach the token endpoint. When the legacy clientSecretId setting is present, that handler is
 * wrapped so each token request carries HTTP Basic client credentials.
 */
package org.braledex.openig.filter.oauth2.client;

import static org.braledex.http.filter.Filters.newUrlEncodedHttpBasicAuthFilter;
import static org.braledex.http.handler.Handlers.chainOf;
import static org.braledex.openig.secrets.SecretsProviderHeaplet.secretsProvider;
import static org.braledex.openig.util.JsonValues.getWithDeprecation;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.JsonValues.secretReferenceOf;
import static org.braledex.secrets.credentials.CredentialPair.fixedPrincipalCredentialPair;
import static org.slf4j.LoggerFactory.getLogger;

import org.braledex.http.Handler;
import org.braledex.json.JsonValue;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.oauth2.ClientCredentialsGrantTypeHandler;
import org.braledex.secrets.oauth2.GrantTypeHandler;
import org.slf4j.Logger;

/**
 * Creates and initializes a client credentials OAuth2 client filter in a heap.
 *
 */
@TypeInfo(ClientCredentialsOAuth2ClientFilterTypeProvider.class)
public class ClientCredentialsOAuth2ClientFilterHeaplet extends BearerTokenOAuth2ClientFilterHeaplet {

    static final String CONFIG_CLIENT_SECRET_ID = "clientSecretId";
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";
    private static final Logger logger =
            getLogger(ClientCredentialsOAuth2ClientFilterHeaplet.class);

    @Override
    protected GrantTypeHandler createGrantTypeHandler() {
        // clientId() and scopes() are non-null here because the base create() assigns them before
        // building the secret store that calls this method.
        return new ClientCredentialsGrantTypeHandler(clientId(), scopes());
    }

    /* Override to have deprecation logs */
    @Override
    protected JsonValue getEndpointHandlerConfig() {
        // The legacy key "handler" is passed alongside "endpointHandler" so that configurations
        // still using it are reported as deprecated.
        return getWithDeprecation(config, logger, CONFIG_ENDPOINT_HANDLER, "handler");
    }

    @Override
    protected Handler getOrDefaultEndpointHandler() throws HeapException {
        // isNull() is true both when the key is absent and when it is explicitly null, so either
        // case skips the legacy authentication path.
        if (config.get(CONFIG_CLIENT_SECRET_ID).isNull()) {
            return super.getOrDefaultEndpointHandler();
        }

        logger.warn("Client authentication is now handled "
                + "through a client authentication filter on the handler, "
                + "so clientSecretId and secretsProvider are now deprecated "
                + "and will be removed in later versions.");

        // support the case where clientId and clientSecretId are on the filter configuration
        String clientId = config.get(CONFIG_CLIENT_ID).as(evaluatedWithHeapProperties()).required().asString();
        // secretsProvider is required only on this legacy path, where it resolves clientSecretId
        // into a secret reference.
        SecretsProvider secretsProvider =
                config.get(CONFIG_SECRETS_PROVIDER).required().as(secretsProvider(heap));
        SecretReference<GenericSecret> clientSecretRef =
                config.get(CONFIG_CLIENT_SECRET_ID)
                        .required()
                        .as(secretReferenceOf(purposeOf(GenericSecret.class), secretsProvider));

        // The Basic-auth filter runs before the resolved handler, adding the URL-encoded clientId
        // and secret to every outgoing token endpoint request.
        return chainOf(super.getOrDefaultEndpointHandler(),
                newUrlEncodedHttpBasicAuthFilter(fixedPrincipalCredentialPair(clientId, clientSecretRef)));
    }
}
