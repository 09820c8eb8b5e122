package org.braledex.openig.model.type;

import java.util.Collections;

/**
 * Used to declare a data structure, i.e: an object with fields.
 * Like {@link ComponentTypeDefinition}, but without the "component" part.
 */
public class StructTypeDefinition extends ObjectTypeDefinition {

    /**
     * Passes an empty interface list, so a struct never qualifies through an interface.
     */
    public StructTypeDefinition(final String name) {
        super(name, Collections.emptyList());
    }

    @Override
    public <T, C> T accept(final TypeDefinitionVisitor<T, C> visitor, final C context) {
        return visitor.visitStructType(this, context);
    }
}
