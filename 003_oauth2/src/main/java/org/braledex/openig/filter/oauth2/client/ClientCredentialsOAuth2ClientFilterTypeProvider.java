/*
 * Registers a component type named "ClientCredentialsOAuth2ClientFilter" that implements the
 * Filter interface and carries the attributes shared with bearer-token OAuth2 client filters.
 */
package org.braledex.openig.filter.oauth2.client;

import org.braledex.http.Filter;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

public class ClientCredentialsOAuth2ClientFilterTypeProvider extends BearerTokenOAuth2ClientFilterTypeProvider
        implements TypeDefinitionProvider {

    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        final ComponentTypeDefinition type =
                new ComponentTypeDefinition("ClientCredentialsOAuth2ClientFilter",
                        new InterfaceTypeDefinition[] { TypeDefinitions.interfaceOf(Filter.class) });
        // The attributes come from the parent provider, so changing them there also changes this
        // type.
        super.addSharedBearerOAuth2ClientFilterAttributes(type);
        // Added after the attributes are filled in.
        registry.add(type);
    }
}
