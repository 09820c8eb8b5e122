package org.braledex.openig.el;

import org.braledex.util.Indexed;

/**
 * A plugin that can be applied to expressions to extend what can be accessed from the expressions using property
 * resolution.
 *
 */
public interface ExpressionPlugin extends Indexed<String> {
    /**
     * Returns the actual plugin, as accessible using EL property resolution.
     * @return the plugin object
     */
    Object getObject();
}
