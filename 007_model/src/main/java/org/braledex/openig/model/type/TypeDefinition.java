package org.braledex.openig.model.type;

import java.util.Objects;

/**
 * Describes the different forms of information that the configuration elements
 * can handle.
 *
 * <p>
 * Types will be used by validation, documentation, hot-swap and schema generation tasks.
 */
public abstract class TypeDefinition {

    /**
     * The name of this type definition.
     */
    protected final String name;

    /**
     * Creates a new instance of a type definition.
     * @param name the name of the type definition - Must not be {@code null}.
     */
    protected TypeDefinition(final String name) {
        // Every definition has a non-null name, which toString, the registry's name lookup and
        // UnionTypeDefinition names depend on.
        this.name = Objects.requireNonNull(name, "The name can not be null");
    }

    /**
     * The name of the definition.
     *
     * @return the name.
     */
    public String name() {
        return name;
    }

    /**
     * Accept a visitor that will be used to inspect, transform or simply extract metadata of the definition content.
     *
     * @param visitor
     *         must not be {@code null}
     * @param <T>
     *         the return type of the visitor
     * @param <C>
     *         the context type of the transformation
     * @param context
     *         the context payload
     *
     * @return the result of the visitor
     */
    public abstract <T, C> T accept(final TypeDefinitionVisitor<T, C> visitor, final C context);

    /**
     * Asks whether this type can be used where the candidate is expected. The visitor is built
     * from the candidate and then applied to this type, e.g. any type is assignable to
     * RootTypeDefinition.INSTANCE.
     */
    public boolean isAssignableTo(final TypeDefinition candidate) {
        return accept(TypeDefinitions.assignableTo(candidate), null);
    }

    @Override
    public String toString() {
        // E.g. STRING_TYPE prints as "String<plain>(StringTypeDefinition)".
        return name() + String.format("(%s)", getClass().getSimpleName());
    }
}
