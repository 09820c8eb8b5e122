// Stand-in for the outside utility library: a factory of objects.
package org.braledex.util;

/**
 * Creates new objects.
 *
 * @param <T> the type of the objects
 */
@FunctionalInterface
public interface Factory<T> {

    /**
     * Creates a new object.
     *
     * @return the new object
     */
    T newInstance();
}
