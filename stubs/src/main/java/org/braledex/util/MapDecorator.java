// Stand-in for the outside utility library: a map that hands every call on to another map.
package org.braledex.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map that hands every call on to a wrapped map; subclasses override what they change.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class MapDecorator<K, V> implements Map<K, V> {

    /** The wrapped map. */
    protected final Map<K, V> map;

    /**
     * Wraps a map.
     *
     * @param map the map to wrap
     */
    public MapDecorator(final Map<K, V> map) {
        this.map = Reject.checkNotNull(map);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(final Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return map.containsValue(value);
    }

    @Override
    public V get(final Object key) {
        return map.get(key);
    }

    @Override
    public V put(final K key, final V value) {
        return map.put(key, value);
    }

    @Override
    public V remove(final Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(final Object o) {
        return o == this || map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
