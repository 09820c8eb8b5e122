/*
 * Holds the shared interface definition that property format components implement and that format
 * attributes refer to. It also holds component definitions named "PLAIN" and after
 * Base64PropertyFormat's simple name.
 */
package org.braledex.openig.secrets;

import org.braledex.openig.model.type.ComponentTypeDefinition;
import org.braledex.openig.model.type.InterfaceTypeDefinition;
import org.braledex.openig.model.type.TypeDefinitions;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;

/**
 * SecretPropertyFormat type definitions.
 */
public final class SecretPropertyFormatTypeDefinitions {

    /**
     * A private constructor prevents instances of this holder of constants.
     */
    private SecretPropertyFormatTypeDefinitions() {
    }

    static final InterfaceTypeDefinition SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION =
            TypeDefinitions.interfaceOf(SecretPropertyFormat.class);

    static final ComponentTypeDefinition PLAIN_PROPERTY_FORMAT_TYPE_DEFINITION =
            new ComponentTypeDefinition("PLAIN", SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION);

    /**
     * The name follows the class's simple name, so renaming Base64PropertyFormat renames this
     * component.
     */
    static final ComponentTypeDefinition BASE64_PROPERTY_FORMAT_TYPE_DEFINITION =
            new ComponentTypeDefinition(Base64PropertyFormat.class.getSimpleName(),
                                        SECRET_PROPERTY_FORMAT_INTERFACE_DEFINITION);
}
