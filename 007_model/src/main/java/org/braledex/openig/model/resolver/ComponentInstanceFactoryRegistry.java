/*
 * Maps each object type definition to the factory that builds its instances; registering a second
 * factory for an equal type replaces the first, and get returns empty when no factory matches.
 */
package org.braledex.openig.model.resolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.braledex.openig.model.type.ObjectTypeDefinition;

public class ComponentInstanceFactoryRegistry {

    private final Map<ObjectTypeDefinition, ComponentInstanceFactory> registry = new HashMap<>();

    public ComponentInstanceFactoryRegistry register(ComponentInstanceFactory factory) {
        registry.put(factory.supportedType(), factory);
        return this;
    }

    public Optional<ComponentInstanceFactory> get(ObjectTypeDefinition type) {
        return Optional.ofNullable(registry.get(type));
    }
}
