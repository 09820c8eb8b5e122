/*
 * Declares one visit method mapping a Decoration and a context to a result.
 */
package org.braledex.openig.model.component.visitor;

import org.braledex.openig.model.component.Decoration;

/**
 * {@link Decoration} visit methods.
 *
 */
public interface DecorationVisitor<T, C> {

    T visitDecoration(Decoration decoration, C context);

}
