// Stand-in for the outside utility library: a function that may throw a checked exception.
package org.braledex.util;

/**
 * A function from {@code T} to {@code R} that may throw {@code E}.
 *
 * @param <T> the type of the argument
 * @param <R> the type of the result
 * @param <E> the type of the exception thrown
 */
@FunctionalInterface
public interface Function<T, R, E extends Exception> {

    /**
     * Applies this function.
     *
     * @param value the argument
     * @return the result
     * @throws E if the function fails
     */
    R apply(T value) throws E;
}
