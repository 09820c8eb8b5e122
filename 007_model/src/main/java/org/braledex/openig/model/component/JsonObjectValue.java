package org.braledex.openig.model.component;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * Holds a JSON configuration value, with no specific definition or reference.
 */
public class JsonObjectValue implements Value {

    private final JsonValue node;

    /**
     * Creates a new {@link JsonObjectValue} instance.
     *
     * @param node the {@link JsonValue}
     */
    JsonObjectValue(JsonValue node) {
        // The node is not checked here. Values.json rejects null and non-map nodes before this
        // constructor is called.
        this.node = node;
    }

    /**
     * Returns a copy of the JSON content.
     *
     * @return the JSON content of this JSON configuration value.
     */
    public JsonValue node() {
        // Each call returns a new copy rather than the held node.
        return node.copy();
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitJsonObjectValue(this, context);
    }

}
