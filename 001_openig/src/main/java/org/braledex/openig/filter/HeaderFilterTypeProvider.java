/*
 * Registers a component type named "HeaderFilter" that is declared to implement Filter, with three
 * attributes: messageType, a choice of REQUEST or RESPONSE; remove, a list of strings; and add, a
 * map whose values are lists of strings.
 */
package org.braledex.openig.filter;

import java.util.List;
import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

public class HeaderFilterTypeProvider implements TypeDefinitionProvider {

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition type = new ComponentTypeDefinition(
                "HeaderFilter",
                new InterfaceTypeDefinition[] {TypeDefinitions.interfaceOf(Filter.class)}
        );
        // Unlike remove and add, messageType is given no default value provider.
        type.addAttribute(new AttributeDefinition(
                "messageType",
                TypeDefinitions.choiceOf("MessageType", new String[] {"REQUEST", "RESPONSE"})
        ));
        // Defaults to an empty list, so the attribute may be left out of a configuration.
        type.addAttribute(new AttributeDefinition(
                "remove",
                TypeDefinitions.listOf(TypeDefinitions.STRING_TYPE),
                DefaultValueProvider.defined(Values.list(List.of()))
        ));
        // Defaults to an empty map.
        type.addAttribute(new AttributeDefinition(
                "add",
                TypeDefinitions.mapOf(TypeDefinitions.listOf(TypeDefinitions.STRING_TYPE)),
                DefaultValueProvider.defined(Values.map(Map.of()))
        ));
        registry.add(type);
    }
}
