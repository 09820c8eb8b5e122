// Stand-in for the outside HTTP library: a map holding a list of values per key.
package org.braledex.http.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.braledex.util.MapDecorator;

/**
 * A map holding a list of values per key, over a given map.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MultiValueMap<K, V> extends MapDecorator<K, List<V>> {

    /**
     * Wraps a map.
     *
     * @param map the map holding the lists
     */
    public MultiValueMap(final Map<K, List<V>> map) {
        super(map);
    }

    /**
     * Adds a value to the values of the key.
     *
     * @param key the key
     * @param value the value
     */
    public void add(final K key, final V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * Adds values to the values of the key.
     *
     * @param key the key
     * @param values the values
     */
    public void addAll(final K key, final Collection<? extends V> values) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
    }

    /**
     * Returns the first value of the key.
     *
     * @param key the key
     * @return the first value, or null if there is none
     */
    public V getFirst(final K key) {
        final List<V> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Makes the value the only value of the key.
     *
     * @param key the key
     * @param value the value
     * @return the values the key had, or null
     */
    public List<V> putSingle(final K key, final V value) {
        final List<V> values = new ArrayList<>();
        values.add(value);
        return map.put(key, values);
    }
}
