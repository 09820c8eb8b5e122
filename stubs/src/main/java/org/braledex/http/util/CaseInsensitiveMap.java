// Stand-in for the outside HTTP library: a map whose string keys match regardless of case.
package org.braledex.http.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map whose keys match regardless of case; a key keeps the case it was first put with.
 *
 * @param <V> the type of the values
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 1L;

    /** Creates an empty map. */
    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Creates a map holding the given entries.
     *
     * @param map the entries
     */
    public CaseInsensitiveMap(final Map<String, ? extends V> map) {
        this();
        putAll(map);
    }

    @Override
    public V get(final Object key) {
        return key instanceof String ? super.get(key) : null;
    }

    @Override
    public boolean containsKey(final Object key) {
        return key instanceof String && super.containsKey(key);
    }

    @Override
    public V remove(final Object key) {
        return key instanceof String ? super.remove(key) : null;
    }
}
