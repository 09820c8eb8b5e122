/*
 * Registers the NoProxyOptions component type under the ProxyOptions interface, with no
 * attributes, since its heaplet ignores configuration and returns the shared instance.
 */
package org.braledex.openig.proxy;

import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.openig.tools.ProxyOptions;

/**
 * Type definition for the {@link NoProxyOptions} class.
 */
public class NoProxyOptionsTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(final TypeDefinitionRegistry registry) {
        final ComponentTypeDefinition type = new ComponentTypeDefinition("NoProxyOptions",
                new InterfaceTypeDefinition[] {TypeDefinitions.interfaceOf(ProxyOptions.class)});
        // Added with the interface alone, so no configuration keys are declared.
        registry.add(type);
    }
}
