package org.braledex.openig.secrets;

import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.secrets.SecretStore;

/**
 * Provides type information for SecretsProvider-based objects including those derived from SecretStore.
 */
public class SecretsProviderTypeProvider implements TypeDefinitionProvider {

    /**
     * The interface and component definitions share this name, so configurations typed
     * "SecretsProvider" match both.
     */
    private static final String SECRETS_PROVIDER_NAME = "SecretsProvider";

    /**
     * The description of the {@link org.braledex.secrets.SecretsProvider} interface type.
     */
    public static final InterfaceTypeDefinition INTERFACE_TYPE_DEFINITION =
            new InterfaceTypeDefinition(SECRETS_PROVIDER_NAME, new InterfaceTypeDefinition[0]);

    /**
     * Registers the component with a single "stores" attribute. The component itself declares no
     * interfaces.
     */
    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition component = new ComponentTypeDefinition(SECRETS_PROVIDER_NAME,
                new InterfaceTypeDefinition[0]);
        // "stores" accepts either a list of SecretStore references or a single SecretStore reference
        component.addAttribute(new AttributeDefinition("stores", TypeDefinitions.unionOf(new TypeDefinition[] {
                TypeDefinitions.listOf(TypeDefinitions.refTo(TypeDefinitions.interfaceOf(SecretStore.class))),
                TypeDefinitions.refTo(TypeDefinitions.interfaceOf(SecretStore.class))})));
        // Only the component is added here. INTERFACE_TYPE_DEFINITION is exposed as a constant for
        // other definitions to refer to.
        registry.add(component);
    }

}
