// Stand-in for the outside utility library: a supplier that may throw a checked exception.
package org.braledex.util;

/**
 * Supplies values, and may throw {@code E}.
 *
 * @param <T> the type of the value
 * @param <E> the type of the exception thrown
 */
@FunctionalInterface
public interface Supplier<T, E extends Exception> {

    /**
     * Supplies a value.
     *
     * @return the value
     * @throws E if it fails
     */
    T get() throws E;
}
