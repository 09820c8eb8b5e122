package org.braledex.openig.ping;

import java.net.URI;

import org.braledex.http.Handler;
import org.braledex.http.handler.Handlers;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.ping.sideband.SidebandApiFilter;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;

/**
 * Creates and initializes {@link SidebandApiFilter} in a heap.
 *
 * <p>Heap configuration:</p>
 * <pre>
 *     "name": "PingOneApiAccessManagementFilter",
 *     "type": "PingOneApiAccessManagementFilter",
 *     "config": {
 *          "gatewayServiceUri": "https://gateway.example:8443/gateway-svc",
 *          "gatewayCredentialSecretId": "service.token",
 *          "secretsProvider": "ENVVariablesSecretsProvider",
 *          "sidebandHandler": "BraleDexClientHandler"
 *      }
 * </pre>
 *
 * The following configuration parameters are supported:
 *
 * <pre>
 *     {
 *          "gatewayServiceUri": uri; (required)
 *              The Sideband Gateway Service Url this deployment is connected to.
 *          "gatewayCredentialSecretId": string; (required)
 *              The Sideband Gateway Service Credential Secret Id.
 *          "secretsProvider": secret provider; (required)
 *              Secrets Provider to resolve secrets required for the Ping Filter Chain.
 *          "sidebandHandler": string|handler; (optional, default: BraleDexClientHandler)
 *              HTTP client handler dedicated for Sideband API calls.
 *          "includeBody": boolean; (optional, default: true)
 *              Passed to the {@link SidebandApiFilter} to control whether the body is included.
 *     }
 * </pre>
 *
 * @see SidebandApiFilter
 * @see SecretsHeaderFilter
 */
@NoTypeInfo
public class PingOneApiAccessManagementFilterHeaplet extends GenericHeaplet {
    /**
     * Header that carries the gateway credential on every sideband request.
     */
    private static final String AUTHENTICATION_HEADER_NAME = "CLIENT-TOKEN";

    static final String CONFIG_GATEWAY_SERVICE_URI = "gatewayServiceUri";

    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";

    static final String CONFIG_GATEWAY_CREDENTIAL_SECRET_ID = "gatewayCredentialSecretId";

    static final String CONFIG_SIDEBAND_HANDLER = "sidebandHandler";

    static final String CONFIG_INCLUDE_BODY = "includeBody";

    @Override
    public Object create() throws HeapException {
        // mandatory configuration
        final URI gatewayServiceURI = config.get(CONFIG_GATEWAY_SERVICE_URI)
                                            .required()
                                            .as(JsonValueFunctions.uri());

        // Read before the credential reference because that reference is resolved through this
        // provider.
        final SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                                                      .required()
                                                      .as(SecretsProviderHeaplet.secretsProvider(heap));

        // The id is first evaluated against heap properties, so it may be an expression;
        // required() checks the evaluated value, not the raw entry.
        final SecretReference<GenericSecret> credentialRef = config.get(CONFIG_GATEWAY_CREDENTIAL_SECRET_ID)
                                                                  .as(JsonValues.evaluated(heap
                                                                                  .getProperties()))
                                                                  .required()
                                                                  .as(JsonValues.secretReferenceOf(
                                                                          JsonValues.purposeOf(GenericSecret.class),
                                                                          secretsProvider));

        // optional configuration
        final Handler sidebandHandler = config.get(CONFIG_SIDEBAND_HANDLER)
                                              .defaultTo("BraleDexClientHandler")
                                              .as(JsonValues.requiredHeapObject(heap, Handler.class));

        final boolean includeBody = config.get(CONFIG_INCLUDE_BODY)
                                          .defaultTo(true)
                                          .asBoolean();


        // SecretsHeaderFilter runs before the client handler, so each sideband call gets the
        // credential header and is retried once after a secret refresh if it returns 401.
        final Handler sidebandApiHandler = Handlers.chainOf(sidebandHandler,
                new SecretsHeaderFilter(AUTHENTICATION_HEADER_NAME, credentialRef));

        // The authenticated chain is used only for calls to the gateway service, not for the
        // request this filter itself handles.
        return new SidebandApiFilter(gatewayServiceURI,
                sidebandApiHandler,
                includeBody);
    }

}
