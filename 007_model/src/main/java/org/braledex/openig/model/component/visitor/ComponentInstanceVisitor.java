package org.braledex.openig.model.component.visitor;

import org.braledex.openig.model.component.ComponentInstance;

/**
 * {@link ComponentInstance} visit methods.
 * <p>
 * This visitor is responsible of navigating the object graph, and visit properties of
 * this instance also.
 *
 */
public interface ComponentInstanceVisitor<T, C> {

    /**
     * Visit the specified {@link ComponentInstance}.
     *
     * @param instance
     *            the instance to visit.
     * @param context
     *            the context of the visit.
     * @return the result of this visit.
     */
    T visitComponentInstance(ComponentInstance instance, C context);

}
