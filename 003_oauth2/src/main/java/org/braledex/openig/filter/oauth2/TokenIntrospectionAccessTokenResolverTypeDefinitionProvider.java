/*
 * Registers the route-model type for TokenIntrospectionAccessTokenResolver as a component
 * implementing AccessTokenResolver. It declares three attributes: providerHandler, which defaults
 * to a reference to "BraleDexClientHandler", and amService and endpoint, which both default to
 * nil. Whether endpoint is required is not expressed here.
 */
package org.braledex.openig.filter.oauth2;

import org.braledex.http.Handler;
import org.braledex.http.oauth2.AccessTokenResolver;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.openam.AmServiceTypeProvider;

/**
 * Provides the configuration for TokenIntrospectionAccessTokenResolver in the OpenIG route.
 */
public class TokenIntrospectionAccessTokenResolverTypeDefinitionProvider implements TypeDefinitionProvider {

    public void execute(TypeDefinitionRegistry registry) {

        // The component is typed as one AccessTokenResolver implementation, so it can be
        // referenced wherever a resolver is expected.
        ComponentTypeDefinition tokenIntrospectionAccessTokenResolver = new ComponentTypeDefinition(
                "TokenIntrospectionAccessTokenResolver",
                new InterfaceTypeDefinition[] {TypeDefinitions.interfaceOf(AccessTokenResolver.class)});

        // The default reference names the same handler as the heaplet's providerHandler default.
        tokenIntrospectionAccessTokenResolver.addAttribute(new AttributeDefinition(
                "providerHandler",
                TypeDefinitions.refTo(TypeDefinitions.interfaceOf(Handler.class)),
                DefaultValueProvider.reference("BraleDexClientHandler")));
        // This attribute has a nil default, so omitting amService is valid at the type level.
        tokenIntrospectionAccessTokenResolver.addAttribute(new AttributeDefinition(
                "amService",
                TypeDefinitions.refTo(AmServiceTypeProvider.INTERFACE_TYPE_DEFINITION),
                DefaultValueProvider.defined(Values.nil())));
        // This attribute also has a nil default, so a configuration missing both endpoint and
        // amService passes here.
        tokenIntrospectionAccessTokenResolver.addAttribute(new AttributeDefinition(
                "endpoint", org.braledex.openig.types.TypeDefinitions.URI_TYPE,
                DefaultValueProvider.defined(Values.nil())));

        // The definition is only usable once it is added to the registry.
        registry.add(tokenIntrospectionAccessTokenResolver);
    }
}
