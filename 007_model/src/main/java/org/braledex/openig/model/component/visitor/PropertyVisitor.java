package org.braledex.openig.model.component.visitor;

import org.braledex.openig.model.component.Property;

/**
 * {@link Property} visit methods.
 *
 */
public interface PropertyVisitor<T, C> {

    /**
     * Visit the specified {@link Property}.
     *
     * @param property the property to visit.
     * @param context the visit context.
     * @return the result of this visit.
     */
    T visitProperty(Property property, C context);

}
