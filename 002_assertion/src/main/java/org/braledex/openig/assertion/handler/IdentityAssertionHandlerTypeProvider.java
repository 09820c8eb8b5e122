/*
 * Registers the configuration model of IdentityAssertionHandler as a component type implementing
 * Handler, with one attribute per Heaplet configuration key. The Heaplet's TypeInfo annotation
 * points to this class.
 */
package org.braledex.openig.assertion.handler;

import org.braledex.http.Handler;
import org.braledex.openig.assertion.plugin.IdentityAssertionPlugin;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.secrets.SecretsProviderTypeProvider;
import org.braledex.openig.types.Values;
import org.braledex.secrets.keys.DataEncryptionKey;

public class IdentityAssertionHandlerTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        // The type name is the same string as the alias registered in AssertionClassAliasResolver.
        final ComponentTypeDefinition type = new ComponentTypeDefinition("IdentityAssertionHandler",
                                         new InterfaceTypeDefinition[] {TypeDefinitions.interfaceOf(Handler.class)});
        // Typed as an encryption-key purpose, although the Heaplet also reads the same value as a
        // decryption purpose for incoming requests.
        type.addAttribute(new AttributeDefinition("encryptionSecretId",
                                   org.braledex.openig.types.TypeDefinitions.purposeOf(DataEncryptionKey.class)));
        // These defaults repeat the Heaplet's EXPIRY_DURATION_DEFAULT and SKEW_ALLOWANCE_DEFAULT
        // strings, so keep them in step.
        type.addAttribute(new AttributeDefinition("expiry",
                                   org.braledex.openig.types.TypeDefinitions.DURATION_TYPE,
                                   DefaultValueProvider.defined(Values.duration("30 seconds"))));
        // The plugin and secrets provider attributes are references to other heap components, not
        // inline values.
        type.addAttribute(new AttributeDefinition("identityAssertionPlugin",
                                   TypeDefinitions.refTo(TypeDefinitions.interfaceOf(IdentityAssertionPlugin.class))));
        type.addAttribute(new AttributeDefinition("peerIdentifier", TypeDefinitions.STRING_TYPE));
        type.addAttribute(new AttributeDefinition("secretsProvider",
                                   TypeDefinitions.refTo(SecretsProviderTypeProvider.INTERFACE_TYPE_DEFINITION)));
        type.addAttribute(new AttributeDefinition("selfIdentifier", TypeDefinitions.STRING_TYPE));
        type.addAttribute(new AttributeDefinition("skewAllowance",
                                   org.braledex.openig.types.TypeDefinitions.DURATION_TYPE,
                                   DefaultValueProvider.defined(Values.duration("zero"))));
        // The type becomes visible to the registry only once this add runs, after all its
        // attributes are set.
        registry.add(type);
    }
}
