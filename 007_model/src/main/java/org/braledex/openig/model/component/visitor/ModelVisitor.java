package org.braledex.openig.model.component.visitor;

import org.braledex.openig.model.component.Model;

/**
 * {@link Model} visit methods.
 * <p>
 * This visitor is in charge of iterating over the model structure and fire visit methods
 * of its children.
 *
 */
public interface ModelVisitor<T, C> {

    /**
     * Visit the given {@link Model}.
     *
     * @param model
     *            the model to visit.
     * @param context
     *            the context of the visit.
     * @return the result of this visit.
     */
    T visitModel(Model model, C context);

}
