// Stand-in for the outside utility library: a two-argument function that may throw a checked exception.
package org.braledex.util;

/**
 * A function of two arguments that may throw {@code E}.
 *
 * @param <T> the type of the first argument
 * @param <U> the type of the second argument
 * @param <R> the type of the result
 * @param <E> the type of the exception thrown
 */
@FunctionalInterface
public interface BiFunction<T, U, R, E extends Exception> {

    /**
     * Applies this function.
     *
     * @param first the first argument
     * @param second the second argument
     * @return the result
     * @throws E if the function fails
     */
    R apply(T first, U second) throws E;
}
