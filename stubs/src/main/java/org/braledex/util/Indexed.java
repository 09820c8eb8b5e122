// Stand-in for the outside utility library: an object known by a key.
package org.braledex.util;

/**
 * An object known by a key.
 *
 * @param <K> the type of the key
 */
public interface Indexed<K> {

    /**
     * Returns the key of this object.
     *
     * @return the key
     */
    K getKey();
}
