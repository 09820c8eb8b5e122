package org.braledex.openig.model.component;

import java.util.Objects;

import org.braledex.openig.model.component.visitor.ValueVisitor;
import org.braledex.openig.model.type.StringTypeDefinition;

/**
 * A String value, with an annotated string type definition.
 *
 * @param <T> the string kind of type
 */
public class StringValue<T> implements Value {

    private final String value;
    private final StringTypeDefinition<T> type;

    /**
     * Creates a new {@link StringValue} instance.
     *
     * @param value the string value
     * @param type  the string type definition
     */
    StringValue(String value, StringTypeDefinition<T> type) {
        this.value = Objects.requireNonNull(value, "The value cannot be null");
        this.type = Objects.requireNonNull(type, "The type cannot be null");
    }

    /**
     * Gets the string value.
     *
     * @return the string value
     */
    public String string() {
        return value;
    }

    /**
     * Gets the string type definition, of the constraint.
     *
     * @return the string type definition
     */
    public StringTypeDefinition<?> type() {
        // Returned with a wildcard, so callers only see that the definition describes some string
        // kind.
        return type;
    }

    /**
     * Here T is this method's result type. It hides the class's own T and is unrelated to it.
     */
    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitStringValue(this, context);
    }

}
