package org.braledex.openig.filter.oauth2.client;

import static java.util.Collections.emptyList;
import static org.braledex.openig.filter.oauth2.client.BearerTokenOAuth2ClientFilterHeaplet.CONFIG_CLIENT_ID;
import static org.braledex.openig.filter.oauth2.client.BearerTokenOAuth2ClientFilterHeaplet.CONFIG_ENDPOINT_HANDLER;
import static org.braledex.openig.filter.oauth2.client.BearerTokenOAuth2ClientFilterHeaplet.CONFIG_SCOPES;
import static org.braledex.openig.filter.oauth2.client.BearerTokenOAuth2ClientFilterHeaplet.CONFIG_TOKEN_ENDPOINT;
import static org.braledex.openig.model.component.Values.list;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.listOf;
import static org.braledex.openig.model.type.TypeDefinitions.refTo;
import static org.braledex.openig.types.TypeDefinitions.URI_TYPE;

import org.braledex.http.Handler;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 *  The abstract provider of interface types for the configuration of the bearer token OAuth2 client filters.
 *
 */
abstract class BearerTokenOAuth2ClientFilterTypeProvider implements TypeDefinitionProvider {

    /**
     * Each subclass registers its own type and is expected to add the shared attributes to it.
     */
    @Override
    public abstract void execute(final TypeDefinitionRegistry registry);

    // ----------------- Enhancing existing elements -------------------------
    /**
     * Adds the shared bearer OAuth2 client filter configuration attributes to the provided type.
     *
     * @param type The type to enhance.
     */
    public void addSharedBearerOAuth2ClientFilterAttributes(final ComponentTypeDefinition type) {
        // add the attributes shared by the bearer token OAuth2 client filters to the provided type
        type.addAttribute(new AttributeDefinition(CONFIG_TOKEN_ENDPOINT,
                URI_TYPE));

        // Accepts a reference to any heap object implementing Handler.
        type.addAttribute(new AttributeDefinition(CONFIG_ENDPOINT_HANDLER,
                refTo(interfaceOf(Handler.class))));

        // Declared as a string. The heaplet evaluates it against heap properties before use.
        type.addAttribute(new AttributeDefinition(CONFIG_CLIENT_ID,
                STRING_TYPE));

        // The default empty list matches the heaplet, which treats missing scopes as an empty set.
        type.addAttribute(new AttributeDefinition(CONFIG_SCOPES,
                listOf(STRING_TYPE), defined(list(emptyList()))));
    }
}
