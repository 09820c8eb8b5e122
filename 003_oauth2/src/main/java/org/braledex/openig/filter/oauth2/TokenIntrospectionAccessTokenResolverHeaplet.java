package org.braledex.openig.filter.oauth2;

import java.net.URI;

import org.braledex.http.Handler;
import org.braledex.http.oauth2.resolver.TokenIntrospectionAccessTokenResolver;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.util.JsonValues;

/**
 * Creates and initializes a Token Introspection Access Token resolver in a heap.
 */
@TypeInfo(TokenIntrospectionAccessTokenResolverTypeDefinitionProvider.class)
public class TokenIntrospectionAccessTokenResolverHeaplet extends GenericHeaplet {

    private static final String INTROSPECT_PATH = "/introspect";

    @Override
    public Object create() throws HeapException {
        // Defaults to the heap object named "BraleDexClientHandler", which must resolve to a
        // Handler.
        Handler httpHandler = config.get("providerHandler")
                .defaultTo("BraleDexClientHandler")
                .as(JsonValues.requiredHeapObject(heap, Handler.class));

        AmService amService = config.get("amService")
                .as(JsonValues.optionalHeapObject(heap, AmService.class));

        // When amService is set, endpoint is ignored and the URI is taken from the AM service's
        // OAuth2 URL with "/introspect". Otherwise endpoint is required.
        URI introspectEndpoint;
        if (amService == null) {
            // No AmService defined, so we have to use the endpoint provided in the component's configuration.
            introspectEndpoint = config.get("endpoint")
                    .as(evaluatedWithHeapProperties())
                    .required()
                    .as(JsonValueFunctions.uri());
        } else {
            // Use the oauth2Url defined in the AmService.
            introspectEndpoint = amService.oauth2Uri(INTROSPECT_PATH);
        }

        return new TokenIntrospectionAccessTokenResolver(httpHandler, introspectEndpoint);
    }
}
