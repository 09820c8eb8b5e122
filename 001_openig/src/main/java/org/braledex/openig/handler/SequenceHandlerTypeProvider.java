/*
 * Registers the SequenceHandler component type as a Handler whose only declared attribute is
 * bindings, a list of structs each pairing a handler with a postcondition.
 */
package org.braledex.openig.handler;

import org.braledex.http.Handler;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.StructTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/** Provides the definition of the SequenceHandler component type. */
public class SequenceHandlerTypeProvider implements TypeDefinitionProvider {

    public void execute(final TypeDefinitionRegistry registry) {
        final ComponentTypeDefinition componentTypeDefinition = new ComponentTypeDefinition("SequenceHandler", TypeDefinitions.interfaceOf(Handler.class));

        final StructTypeDefinition binding = new StructTypeDefinition("binding");
        // handler is declared as a reference to a component implementing Handler.
        binding.addAttribute(new AttributeDefinition("handler", TypeDefinitions.refTo(TypeDefinitions.interfaceOf(Handler.class))));
        // postcondition is a boolean expression whose default string ${true} evaluates to true, so
        // a binding that omits it places no condition.
        binding.addAttribute(new AttributeDefinition("postcondition",
                org.braledex.openig.types.TypeDefinitions.expressionOf(Boolean.class),
                DefaultValueProvider.defined(Values.string("${true}", org.braledex.openig.types.TypeDefinitions.expressionOf(Boolean.class)))));

        // Unlike postcondition, bindings is given no default value provider.
        componentTypeDefinition.addAttribute(new AttributeDefinition("bindings", TypeDefinitions.listOf(binding)));
        registry.add(componentTypeDefinition);
    }
}
