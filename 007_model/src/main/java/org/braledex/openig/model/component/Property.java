package org.braledex.openig.model.component;

import java.util.Objects;

import org.braledex.openig.model.component.visitor.PropertyVisitor;
import org.braledex.openig.model.type.TypeDefinition;

/**
 * The Property bean for all implicit and explicit properties defined in a {@link ComponentInstance}.
 *
 * @param name  property name
 * @param type  property type definition
 * @param value property value
 */
public record Property(String name, TypeDefinition type, Value value) {
    /**
     * All three parts are required. A property without a meaningful value must still carry a Value
     * object such as NullValue or UndefinedValue. The name becomes the key in ComponentInstance's
     * property map.
     */
    public Property {
        Objects.requireNonNull(name, "the property name cannot be null");
        Objects.requireNonNull(type, "the property type cannot be null");
        Objects.requireNonNull(value, "the property value cannot be null");
    }

    /**
     * Accept the visitor.
     *
     * @param visitor the visitor of the class on this {@link Property}
     * @param context the context to be transmitted to the visitor method
     * @param <T>     the returned value of the visitor method
     * @param <C>     the context of the visitor method
     * @return the <T> value of the visitor visitProperty method
     */
    public <T, C> T accept(PropertyVisitor<T, C> visitor, C context) {
        return visitor.visitProperty(this, context);
    }

}
