/*
 * Registers SecretKeyPropertyFormat as an implementation of the shared property format interface.
 * Its format attribute points to another property format, so one format wraps another.
 */
package org.braledex.openig.secrets;

import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitionRegistry;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.openig.model.type.service.TypeDefinitionProvider;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * SecretKeyProperty secrets property reference handlers.
 */
public class SecretKeyPropertyFormatTypeProvider implements TypeDefinitionProvider {

    @VisibleForTesting
    static final String TYPE_NAME = "SecretKeyPropertyFormat";

    @Override
    public void execute(TypeDefinitionRegistry registry) {
        ComponentTypeDefinition component =
                new ComponentTypeDefinition(TYPE_NAME,
                                            SecretPropertyFormatTypeDefinitions.SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION);
        // Neither attribute declares a default, and the heaplet requires both.
        component.addAttribute(new AttributeDefinition("format", TypeDefinitions.refTo(
                SecretPropertyFormatTypeDefinitions.SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION)));
        component.addAttribute(new AttributeDefinition("algorithm", TypeDefinitions.STRING_TYPE));
        registry.add(component);
    }
}
