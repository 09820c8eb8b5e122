/*
 * Describes the "Chain" component to a type registry as an implementation of Handler with two
 * attributes: "handler", a reference to a Handler, and "filters", a list of references to Filters,
 * matching what ChainHandlerHeaplet reads from its configuration.
 */
package org.braledex.openig.filter;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 * Registers the type definition of the {@code Chain} handler.
 */
public class ChainHandlerTypeProvider implements TypeDefinitionProvider {
    @Override
    public void execute(TypeDefinitionRegistry registry) {
        InterfaceTypeDefinition handlerItf = TypeDefinitions.interfaceOf(Handler.class);
        ComponentTypeDefinition type = new ComponentTypeDefinition("Chain", handlerItf);
        type.addAttribute(new AttributeDefinition("handler", TypeDefinitions.refTo(handlerItf)));
        type.addAttribute(new AttributeDefinition("filters",
                TypeDefinitions.listOf(TypeDefinitions.refTo(TypeDefinitions.interfaceOf(Filter.class)))));
        // The type is registered only after both attributes have been added, so the registry
        // receives the complete definition.
        registry.add(type);
    }
}
