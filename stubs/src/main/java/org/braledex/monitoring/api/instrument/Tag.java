// Stand-in for the outside monitoring library: a key/value dimension of a meter.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

import java.util.Objects;

/**
 * A key/value pair that tells apart meters of the same name.
 */
public final class Tag {

    private final String key;
    private final String value;

    private Tag(final String key, final String value) {
        this.key = requireNonNull(key);
        this.value = requireNonNull(value);
    }

    /**
     * Returns a tag.
     *
     * @param key the key
     * @param value the value
     * @return the tag
     */
    public static Tag of(final String key, final String value) {
        return new Tag(key, value);
    }

    /**
     * Returns the key.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the value.
     *
     * @return the value
     */
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Tag && key.equals(((Tag) o).key) && value.equals(((Tag) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
