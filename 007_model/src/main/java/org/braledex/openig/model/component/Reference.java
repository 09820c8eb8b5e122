package org.braledex.openig.model.component;

import java.util.Objects;

/**
 * Defines a reference to a component instance.
 *
 * @param source the source component requiring this reference
 */
public record Reference(ComponentInstance source) {
    /**
     * The source is required. Record equality compares the source, and ComponentInstance compares
     * by identity.
     */
    public Reference {
        Objects.requireNonNull(source, "the component reference source cannot be null");
    }
}
