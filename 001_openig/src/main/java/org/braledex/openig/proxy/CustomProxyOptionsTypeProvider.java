/*
 * Registers a component type named CustomProxyOptions under the ProxyOptions interface, with four
 * attributes whose names match the keys read by CustomProxyOptions.Heaplet: uri, username,
 * passwordSecretId and secretsProvider. The type is added to the registry only after all
 * attributes are attached.
 */
package org.braledex.openig.proxy;

import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.secrets.SecretsProviderTypeProvider;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretStore;

/**
 * Type definition for the {@link CustomProxyOptions} class.
 */
public class CustomProxyOptionsTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        final ComponentTypeDefinition type = new ComponentTypeDefinition("CustomProxyOptions",
                new InterfaceTypeDefinition[] {TypeDefinitions.interfaceOf(ProxyOptions.class)});
        // Only uri is declared without a default value provider; the heaplet also reads it as
        // required and parses it as a URI.
        type.addAttribute(new AttributeDefinition("uri", org.braledex.openig.types.TypeDefinitions.URI_TYPE));
        // username defaults to nil; when it is absent the heaplet builds unauthenticated proxy
        // options, and it rejects a config that sets passwordSecretId without a username.
        type.addAttribute(new AttributeDefinition("username",
                                                  TypeDefinitions.STRING_TYPE,
                                                  DefaultValueProvider.defined(Values.nil())));
        // Typed as a secret purpose for GenericSecret, the same purpose the heaplet builds with
        // JsonValues.purposeOf when resolving the password reference.
        type.addAttribute(new AttributeDefinition("passwordSecretId",
                                                  org.braledex.openig.types.TypeDefinitions.purposeOf(
                                                          GenericSecret.class),
                                                  DefaultValueProvider.defined(Values.nil())));
        // Accepts either one secrets provider or a list of secret stores, and defaults to nil.
        type.addAttribute(new AttributeDefinition("secretsProvider",
                                                  TypeDefinitions.unionOf(new TypeDefinition[] {
                                                          SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION,
                                                          TypeDefinitions.listOf(
                                                                  TypeDefinitions.interfaceOf(SecretStore.class))}),
                                                  DefaultValueProvider.defined(Values.nil())));
        registry.add(type);
    }
}
