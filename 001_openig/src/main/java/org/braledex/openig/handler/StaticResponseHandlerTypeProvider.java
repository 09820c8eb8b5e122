/*
 * Describes the static response handler's configuration to a type registry. `execute` builds one
 * component type that implements the `Handler` interface, declares its `status`, `reason`,
 * `headers`, `trailers` and `entity` attributes with value types and defaults, then adds it to the
 * given registry.
 */
package org.braledex.openig.handler;

import static org.braledex.openig.model.component.Values.map;
import static org.braledex.openig.model.type.DefaultValueProvider.defined;
import static org.braledex.openig.model.type.TypeDefinitions.NUMBER_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.STRING_TYPE;
import static org.braledex.openig.model.type.TypeDefinitions.interfaceOf;
import static org.braledex.openig.model.type.TypeDefinitions.listOf;
import static org.braledex.openig.model.type.TypeDefinitions.mapOf;
import static org.braledex.openig.model.type.TypeDefinitions.unionOf;
import static org.braledex.openig.types.TypeDefinitions.expressionOf;

import java.util.Map;

import org.braledex.http.Handler;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.UnionTypeDefinition;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;

/**
 * TypeDefinition provider for {@code StaticResponseHandler}.
 */
public class StaticResponseHandlerTypeProvider implements TypeDefinitionProvider {
    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition type = new ComponentTypeDefinition("StaticResponseHandler",
                                                                   interfaceOf(Handler.class));
        // `status` gets no default, unlike every other attribute here; the heaplet reads it as a
        // required integer.
        type.addAttribute(new AttributeDefinition("status", NUMBER_TYPE));
        // A missing `reason` defaults to nil, so the heaplet reads no reason string.
        type.addAttribute(new AttributeDefinition("reason", STRING_TYPE, defined(Values.nil())));
        // Each header name maps to a list of string expressions; the heaplet adds every list
        // element as a separate value under that name.
        type.addAttribute(new AttributeDefinition("headers",
                                                  mapOf(listOf(expressionOf(String.class))),
                                                  defined(map(Map.of()))));
        type.addAttribute(new AttributeDefinition("trailers",
                                                  mapOf(listOf(expressionOf(String.class))),
                                                  defined(map(Map.of()))));
        // The entity may be one expression or a list; the heaplet joins list parts into one
        // expression, so `["a", "b"]` becomes `"ab"`.
        UnionTypeDefinition entityTypes = unionOf(expressionOf(String.class),
                                                  listOf(expressionOf(String.class)));
        type.addAttribute(new AttributeDefinition("entity",
                                                  entityTypes,
                                                  defined(Values.nil())));
        // Registration comes last, once every attribute has been added to the type.
        registry.add(type);
    }
}
