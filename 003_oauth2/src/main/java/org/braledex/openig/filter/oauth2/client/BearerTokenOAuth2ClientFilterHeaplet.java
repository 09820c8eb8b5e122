package org.braledex.openig.filter.oauth2.client;

import static org.braledex.http.filter.Filters.newBearerTokenAuthFilter;
import static org.braledex.json.JsonValueFunctions.setOf;
import static org.braledex.json.JsonValueFunctions.uri;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.secrets.Purpose.purpose;

import java.net.URI;
import java.time.Clock;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.http.Handler;
import org.braledex.http.HttpApplicationException;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.oauth2.AccessTokenSecretStore;
import org.braledex.secrets.oauth2.GrantTypeHandler;

/**
 * Base heaplet for the bearer token OAuth2 client filters.
 *
 */
abstract class BearerTokenOAuth2ClientFilterHeaplet extends GenericHeaplet {

    static final String CONFIG_CLIENT_ID = "clientId";
    static final String CONFIG_ENDPOINT_HANDLER = "endpointHandler";
    static final String CONFIG_TOKEN_ENDPOINT = "tokenEndpoint";
    static final String CONFIG_SCOPES = "scopes";

    /**
     * The store is registered and the reference is created under this same purpose. Both must use
     * it for the filter to find the token.
     */
    private static final Purpose<GenericSecret> BEARER_TOKEN_PURPOSE =
            purpose("ig.bearer.token.secret.id", GenericSecret.class);

    private String clientId;
    private Set<String> scopes;

    @Override
    public Object create() throws HeapException {
        // The same clock drives token expiry in the store and in the secrets provider.
        final Clock clock = heap.get("Clock", Clock.class);

        // get other config values now because they are used in the abstract method below
        clientId = config.get(CONFIG_CLIENT_ID).as(evaluatedWithHeapProperties()).asString();
        scopes = configureScopes();

        // create access token secret store
        final URI tokenEndpoint =
                config.get(CONFIG_TOKEN_ENDPOINT).as(evaluatedWithHeapProperties()).required().as(uri());

        // createGrantTypeHandler() and getOrDefaultEndpointHandler() run here, while the builder
        // is assembled.
        AccessTokenSecretStore.Builder builder =
                AccessTokenSecretStore.builder()
                        .forPurpose(BEARER_TOKEN_PURPOSE)
                        .withClock(clock)
                        .withHandler(getOrDefaultEndpointHandler())
                        .withInitialGrantTypeHandler(createGrantTypeHandler())
                        .withTokenEndpoint(tokenEndpoint);

        // build the resulting secrets provider
        final AccessTokenSecretStore accessTokenSecretStore;
        try {
            accessTokenSecretStore = builder.build();
        } catch (HttpApplicationException e) {
            throw new HeapException("AccessTokenSecretStore creation failed", e);
        }
        final SecretsProvider accessTokenSecretsProvider = new SecretsProvider(clock);
        // This provider's only active store for the purpose is the access token store.
        accessTokenSecretsProvider.setActiveStore(accessTokenSecretStore, BEARER_TOKEN_PURPOSE);

        // The filter gets a reference to the purpose's active secret rather than a token fixed at
        // creation.
        return newBearerTokenAuthFilter(accessTokenSecretsProvider.createActiveReference(BEARER_TOKEN_PURPOSE));
    }

    private Set<String> configureScopes() {
        // A missing "scopes" gives an empty set. Each entry is an expression evaluated once here
        // against heap properties, and duplicates after evaluation collapse.
        JsonValue scopes = config.get(CONFIG_SCOPES).defaultTo(Collections.emptySet());
        Set<Expression<String>> scopeExpressions = scopes.as(setOf(expression(String.class)));
        return scopeExpressions.stream()
                .map(expression -> expression.eval(heap.getProperties()))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the endpoint handler configuration (can be overridden using different keys in config).
     *
     * @return endpoint handler configuration
     */
    protected JsonValue getEndpointHandlerConfig() {
        // Subclasses may override this to accept other config keys.
        return config.get(CONFIG_ENDPOINT_HANDLER);
    }

    /**
     * Get the endpoint handler when defined, or
     * the default BraleDexClientHandler if not defined.
     *
     * @return the endpoint handler
     * @throws HeapException
     *         if endpoint handler resolution fails
     */
    protected Handler getOrDefaultEndpointHandler() throws HeapException {
        // Without configuration, the heap object named "BraleDexClientHandler" is used.
        // Resolution failure surfaces as a HeapException.
        return getEndpointHandlerConfig().defaultTo("BraleDexClientHandler")
                .as(requiredHeapObject(heap, Handler.class));
    }

    /**
     * Creates a new handler for the configured grant type.
     *
     * @return configured grant type handler
     * @throws HeapException if creation fails
     */
    protected abstract GrantTypeHandler createGrantTypeHandler() throws HeapException;

    /**
     * Null until create() has run.
     */
    protected String clientId() {
        return clientId;
    }

    /**
     * Null until create() has run. Afterwards it is never null, possibly empty.
     */
    protected Set<String> scopes() {
        return scopes;
    }
}
