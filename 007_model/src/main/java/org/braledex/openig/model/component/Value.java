package org.braledex.openig.model.component;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * Contract for an explicit component property holding a value.
 */
public interface Value {

    /**
     * Accept the visitor.
     *
     * @param visitor the visitor of the class on this {@link Value}
     * @param context the context to be transmitted to the visitor method
     * @param <T>     the returned value of the visitor method
     * @param <C>     the context of the visitor method
     * @return the <T> value of the visitor visit<Value>Value method
     */
    <T, C> T accept(ValueVisitor<T, C> visitor, C context);

}
