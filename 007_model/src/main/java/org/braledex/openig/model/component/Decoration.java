package org.braledex.openig.model.component;

import java.util.Objects;

import org.braledex.openig.model.component.visitor.DecorationVisitor;

/**
 * Defines additional behavior for a component instance with a decorator instance.
 *
 * @param decorator     the decorator component
 * @param configuration decorator configuration
 */
public record Decoration(ComponentInstance decorator, Value configuration) {
    /**
     * Both fields are required. A decoration with nothing to configure still needs a Value object,
     * such as NullValue, rather than null.
     */
    public Decoration {
        Objects.requireNonNull(decorator, "the decorator component cannot be null");
        Objects.requireNonNull(configuration, "the decoration configuration cannot be null");
    }

    /**
     * Accept the visitor.
     *
     * @param visitor the visitor of the class on this {@link Decoration}
     * @param context the context to be transmitted to the visitor method
     * @param <T>     the returned value of the visitor method
     * @param <C>     the context of the visitor method
     * @return the <T> value of the visitor visitDecoration method
     */
    public <T, C> T accept(DecorationVisitor<T, C> visitor, C context) {
        return visitor.visitDecoration(this, context);
    }

}
