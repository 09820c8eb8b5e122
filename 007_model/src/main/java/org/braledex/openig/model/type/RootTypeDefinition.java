/*
 * Singleton type named Object that stands for any value; a root base makes assignableTo answer
 * true for every visited definition.
 */
package org.braledex.openig.model.type;

/**
 * This is a generic java "Object" equivalent.
 */
public final class RootTypeDefinition extends TypeDefinition {

    public static final RootTypeDefinition INSTANCE = new RootTypeDefinition();

    private RootTypeDefinition() {
        super("Object");
    }

    @Override
    public <T, C> T accept(final TypeDefinitionVisitor<T, C> visitor, final C context) {
        return visitor.visitRootType(this, context);
    }
}
