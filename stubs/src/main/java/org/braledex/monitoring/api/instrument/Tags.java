// Stand-in for the outside monitoring library: an immutable set of tags.
package org.braledex.monitoring.api.instrument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An immutable set of {@link Tag}s with one value per key, iterated in the order the keys were first added.
 * Two {@code Tags} are equal when they hold the same key/value pairs, whatever their order.
 */
public final class Tags implements Iterable<Tag> {

    /** No tags. */
    static final Tags EMPTY = new Tags(Collections.emptyMap());

    private final Map<String, String> tags;

    private Tags(final Map<String, String> tags) {
        this.tags = tags;
    }

    /**
     * Returns the given tags.
     *
     * @param tags the tags
     * @return the tags
     */
    public static Tags of(final Tag... tags) {
        return EMPTY.and(Arrays.asList(tags));
    }

    /**
     * Returns tags from keys and values given in turn.
     *
     * @param keyValues key, value, key, value...
     * @return the tags
     */
    public static Tags of(final String... keyValues) {
        return EMPTY.and(keyValues);
    }

    /**
     * Returns the given tags with the pairs of keys and values added.
     *
     * @param tags the tags
     * @param keyValues key, value, key, value...
     * @return the tags
     */
    public static Tags concat(final Tags tags, final String... keyValues) {
        return tags.and(keyValues);
    }

    /**
     * Returns these tags with the pairs of keys and values added; a value replaces the one of the same key.
     *
     * @param keyValues key, value, key, value...
     * @return the tags
     */
    public Tags and(final String... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("Tags need pairs of keys and values: " + Arrays.toString(keyValues));
        }
        final List<Tag> added = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            added.add(Tag.of(keyValues[i], keyValues[i + 1]));
        }
        return and(added);
    }

    Tags and(final Iterable<Tag> added) {
        final Map<String, String> merged = new LinkedHashMap<>(tags);
        added.forEach(tag -> merged.put(tag.getKey(), tag.getValue()));
        return new Tags(Collections.unmodifiableMap(merged));
    }

    @Override
    public Iterator<Tag> iterator() {
        return tags.entrySet().stream().map(e -> Tag.of(e.getKey(), e.getValue())).iterator();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Tags && tags.equals(((Tags) o).tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
