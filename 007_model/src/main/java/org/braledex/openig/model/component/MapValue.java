package org.braledex.openig.model.component;

import java.util.Map;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * A map of {@link Value}s, without any type definition.
 */
public class MapValue implements Value {

    private final Map<String, Value> map;

    /**
     * Creates a new {@link MapValue} instance.
     *
     * @param map the map of values
     */
    MapValue(Map<String, Value> map) {
        // Stored as given, without a null check or a copy. Values.map rejects a null map.
        this.map = map;
    }

    /**
     * Gets the values map.
     *
     * @return the values map, as an unmodifiable copy
     */
    public Map<String, Value> map() {
        // Map.copyOf throws on a null key or value, and does not keep the iteration order of the
        // source map.
        return Map.copyOf(map);
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitMapValue(this, context);
    }

}
